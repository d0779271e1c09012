package com.amazon.redshift.core;

import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.exceptions.ErrorException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates the JDBC call escapes {? = call f(?, ?)} and {call f(?)} into
 * SELECT * FROM f(?, ?) AS result.
 */
public class PGCallableStatementParser
{
    /** The call escape: optional "? =", the function name (maybe quoted or qualified), the arguments. */
    private static final Pattern s_callEscape = Pattern.compile(
        "\\s*\\{\\s*(\\?\\s*=\\s*)?call\\s+((?:\"(?:[^\"]|\"\")*\"|[^\\s(){}\"])+)\\s*(?:\\((.*)\\))?\\s*\\}[\\s;]*",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** An escape: a text starting with '{' after blanks; it must end with '}'. */
    private static final Pattern s_escape = Pattern.compile("\\s*\\{.*\\}[\\s;]*", Pattern.DOTALL);

    /** True when the escape had a return placeholder. */
    private boolean m_isReturnParameter = false;

    /** The translated text. */
    private String m_result = null;

    /**
     * Creates a parser; call Translate next.
     */
    public PGCallableStatementParser()
    {
    }

    /**
     * Translates a call escape; a text that is not one is kept as it is.
     *
     * @param sql The statement text.
     * @throws ErrorException When the text starts with '{' that is never closed.
     */
    public void Translate(String sql) throws ErrorException
    {
        m_isReturnParameter = false;
        m_result = sql;
        if (null == sql || !sql.trim().startsWith("{"))
        {
            return;
        }
        if (!s_escape.matcher(sql).matches())
        {
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                PGJDBCMessageKey.PG_PROCEDURE_PARSE_ERROR.name(), sql);
        }
        Matcher m = s_callEscape.matcher(sql);
        if (m.matches())
        {
            m_isReturnParameter = null != m.group(1);
            String args = (null == m.group(3)) ? "" : m.group(3).trim();
            m_result = "SELECT * FROM " + m.group(2) + "(" + args + ") AS result";
        }
    }

    /**
     * @return True when the translated escape had a "? =" return placeholder.
     */
    public boolean isReturnParameter()
    {
        return m_isReturnParameter;
    }

    /**
     * @return The translated text, or the text as given when it was not a call escape.
     */
    public String getResult()
    {
        return m_result;
    }
}
