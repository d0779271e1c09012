/*
 * Checks the text rules of PGCoreUtils and PGCallableStatementParser with string inputs and
 * expected outputs alone: where placeholders count, which leading words make a transaction verb,
 * and how call escapes become SELECT statements.
 */
package com.amazon.redshift.core;

import static com.amazon.redshift.TestSupport.list;
import static org.junit.Assert.*;

import com.amazon.redshift.core.PGCoreUtils.TransactionVerb;
import com.amazon.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The text rules that prepared, callable and transaction statements rest on;
 * no server needed.
 */
public class RulesTest
{
    @Test
    public void placeholdersOutsideQuotesAndComments()
    {
        // Every '?' inside a quoted string, an E-string with an escaped quote, a quoted name, a
        // dollar-quoted string, a line comment or a block comment is kept; only the three outside
        // become $1, $2, $3, and the $ ending b$ does not open a dollar quote.
        String sql = "select ?, '?', 'it''s ?', E'\\'?', \"?\", $$?$$, $q$ ? $q$ -- ?\n"
            + "/* ? */ from t where a = ? and b$ = ?";
        List<Integer> hints = new ArrayList<>();
        assertEquals("select $1, '?', 'it''s ?', E'\\'?', \"?\", $$?$$, $q$ ? $q$ -- ?\n"
            + "/* ? */ from t where a = $2 and b$ = $3", PGCoreUtils.parameterQueryFormatter(sql, hints));
        // One hint is added per placeholder, each 0 here.
        assertEquals(list(0, 0, 0), hints);
        assertEquals(3, PGCoreUtils.parameterCounter(sql));
        assertEquals(0, PGCoreUtils.parameterCounter("select 1 -- ?"));
    }

    @Test
    public void transactionVerbs()
    {
        // The cases cover case folding, words added after the verb, END as COMMIT, ABORT as
        // ROLLBACK, leading comments skipped, and texts that must give NONE: "start" without
        // TRANSACTION, a DO block, "beginx", and the empty text.
        String[] texts = {"BEGIN", "begin work", "START TRANSACTION ISOLATION LEVEL SERIALIZABLE", "commit",
            "END", "ABORT", "rollback", "ROLLBACK TO SAVEPOINT s", "rollback work to s", "savepoint s",
            "release s", "/* c */ -- x\n  Commit", "start", "select 1", "do $$ begin end $$", "beginx", ""};
        List<TransactionVerb> verbs = new ArrayList<>();
        for (String text : texts)
        {
            verbs.add(PGCoreUtils.parseTransactionVerb(text));
        }
        assertEquals(list(TransactionVerb.BEGIN, TransactionVerb.BEGIN, TransactionVerb.BEGIN,
            TransactionVerb.COMMIT, TransactionVerb.COMMIT, TransactionVerb.ROLLBACK, TransactionVerb.ROLLBACK,
            TransactionVerb.ROLLBACK_TO, TransactionVerb.ROLLBACK_TO, TransactionVerb.SAVEPOINT,
            TransactionVerb.RELEASE, TransactionVerb.COMMIT, TransactionVerb.NONE, TransactionVerb.NONE,
            TransactionVerb.NONE, TransactionVerb.NONE, TransactionVerb.NONE), verbs);
    }

    @Test
    public void callEscapes() throws ErrorException
    {
        // One parser serves every call below, so each Translate must replace the result and the
        // return flag left by the one before.
        PGCallableStatementParser parser = new PGCallableStatementParser();
        parser.Translate("{? = call f(?, ?)}");
        assertTrue(parser.isReturnParameter());
        assertEquals("SELECT * FROM f(?, ?) AS result", parser.getResult());
        // Spaces around the braces and a trailing semicolon are dropped, the quoted name is kept
        // as is, and a call without a list gets empty parentheses.
        parser.Translate(" { CALL s.\"My f\" } ;");
        assertFalse(parser.isReturnParameter());
        assertEquals("SELECT * FROM s.\"My f\"() AS result", parser.getResult());
        parser.Translate("{call g(?)}");
        assertEquals("SELECT * FROM g(?) AS result", parser.getResult());
        // Text whose only escape is inside a string literal comes back unchanged.
        parser.Translate("select '{call f()}'");
        assertEquals("select '{call f()}'", parser.getResult());
        try
        {
            // An escape without its closing brace must throw; fail() catches a call that returns
            // instead.
            parser.Translate("{call f(?)");
            fail();
        }
        catch (ErrorException expected)
        {
            // an escape without its closing brace
        }
    }
}
