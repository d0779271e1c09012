// Stand-in for the host framework's SQL text parsing error: raised on unterminated quotes or comments.
package com.amazon.jdbc.utils;

/**
 * The SQL text could not be split.
 */
public class ParsingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ParsingException(String message)
    {
        super(message);
    }
}
