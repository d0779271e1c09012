// Stand-in for the host framework's checked driver error: a message text plus the key it was made from.
package com.amazon.support.exceptions;

/**
 * A driver error carrying its message key.
 */
public class ErrorException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String m_key;

    public ErrorException(String key, String message)
    {
        super(message);
        m_key = key;
    }

    public String getMessageKey()
    {
        return m_key;
    }

    /**
     * @return the params that re-create this text when the error is wrapped under another key.
     */
    public String[] getMessageParams()
    {
        return new String[] { getMessage() };
    }
}
