package com.amazon.redshift.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the data engine: server facts, transaction verb detection and the
 * rewriting of JDBC '?' placeholders into positional '$n' parameters.
 */
public final class PGCoreUtils
{
    /** Server name, set by the database metadata at connection time; null until then. */
    public static String SERVER_NAME = null;

    /** Server version, set by the database metadata at connection time; null until then. */
    public static String SERVER_VERSION = null;

    /** True when the server's version() names a Redshift server. */
    public static boolean REDSHIFT_SERVER = false;

    /**
     * One token of SQL text: a quoted literal or identifier, a dollar-quoted string, a comment
     * (each running to the end when unterminated) or a '?' placeholder (group "p").
     */
    private static final Pattern s_tokens = Pattern.compile(
        "(?<![\\w$])[eE]'(?:[^'\\\\]|''|\\\\[\\s\\S])*+'?"
        + "|'(?:[^']|'')*+'?"
        + "|\"(?:[^\"]|\"\")*+\"?"
        + "|(?<![\\w$])\\$([A-Za-z_\\u0080-\\uFFFF][\\w\\u0080-\\uFFFF]*|)\\$(?:[\\s\\S]*?\\$\\1\\$|[\\s\\S]*)"
        + "|--[^\\r\\n]*"
        + "|/\\*[\\s\\S]*?(?:\\*/|\\z)"
        + "|(?<p>\\?)");

    /** One keyword, preceded only by blanks and comments since the previous one. */
    private static final Pattern s_keyword = Pattern.compile(
        "\\G(?:\\s|--[^\\r\\n]*|/\\*[\\s\\S]*?\\*/)*([A-Za-z_]+)");

    /** The transaction control statements the statement tracks. */
    public enum TransactionVerb
    {
        NONE, BEGIN, COMMIT, ROLLBACK, SAVEPOINT, RELEASE, ROLLBACK_TO
    }

    private PGCoreUtils()
    {
    }

    /**
     * Finds the transaction control verb a statement starts with (after blanks and comments).
     *
     * @param sql The statement text.
     * @return The verb, or NONE when the statement is not a transaction control statement.
     */
    public static TransactionVerb parseTransactionVerb(String sql)
    {
        if (null == sql)
        {
            return TransactionVerb.NONE;
        }
        List<String> words = new ArrayList<String>(3);
        Matcher m = s_keyword.matcher(sql);
        while (words.size() < 3 && m.find())
        {
            words.add(m.group(1).toUpperCase(Locale.ROOT));
        }
        words.add("");
        words.add("");
        switch (words.get(0))
        {
            case "BEGIN":
                return TransactionVerb.BEGIN;
            case "START":
                return "TRANSACTION".equals(words.get(1)) ? TransactionVerb.BEGIN : TransactionVerb.NONE;
            case "COMMIT":
            case "END":
                return TransactionVerb.COMMIT;
            case "ABORT":
                return TransactionVerb.ROLLBACK;
            case "ROLLBACK":
                String next = words.get(1);
                if ("WORK".equals(next) || "TRANSACTION".equals(next))
                {
                    next = words.get(2);
                }
                return "TO".equals(next) ? TransactionVerb.ROLLBACK_TO : TransactionVerb.ROLLBACK;
            case "SAVEPOINT":
                return TransactionVerb.SAVEPOINT;
            case "RELEASE":
                return TransactionVerb.RELEASE;
            default:
                return TransactionVerb.NONE;
        }
    }

    /**
     * Replaces each '?' outside quotes, dollar quotes and comments with $1, $2, ... and adds one
     * 0 (type unspecified) to typeHints per parameter.
     *
     * @param sql The statement text.
     * @param typeHints Receives one type OID per parameter; may be null.
     * @return The rewritten text.
     */
    public static String parameterQueryFormatter(String sql, List<Integer> typeHints)
    {
        if (null == sql)
        {
            return null;
        }
        StringBuilder out = new StringBuilder(sql.length() + 16);
        Matcher m = s_tokens.matcher(sql);
        int last = 0;
        int count = 0;
        while (m.find())
        {
            if (null != m.group("p"))
            {
                out.append(sql, last, m.start()).append('$').append(++count);
                last = m.end();
                if (null != typeHints)
                {
                    typeHints.add(0);
                }
            }
        }
        return out.append(sql, last, sql.length()).toString();
    }

    /**
     * Counts the '?' placeholders outside quotes, dollar quotes and comments.
     */
    public static int parameterCounter(String sql)
    {
        int count = 0;
        if (null != sql)
        {
            Matcher m = s_tokens.matcher(sql);
            while (m.find())
            {
                if (null != m.group("p"))
                {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Narrows a long to an int, clamping it to the int range.
     */
    public static int safeLongToInt(long value)
    {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }
}
