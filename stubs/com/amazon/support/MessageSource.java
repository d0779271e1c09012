// Stand-in for the host framework's message source: builds ErrorExceptions from a properties file of texts.
package com.amazon.support;

import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionType;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Properties;

/**
 * Message texts keyed by message key, formatted with MessageFormat. The create methods return the
 * exception; the caller throws it.
 */
public class MessageSource
{
    /** The number of arguments every format receives at least. */
    private static final int MIN_PARAMS = 5;

    private final Properties m_messages = new Properties();

    /**
     * @param resourceName the class path resource holding the texts, e.g. "/a/b/messages.properties".
     */
    public MessageSource(String resourceName)
    {
        try (InputStream in = MessageSource.class.getResourceAsStream(resourceName))
        {
            if (null != in)
            {
                m_messages.load(in);
            }
        }
        catch (IOException e)
        {
            // Keys then format as the key followed by the params.
        }
    }

    public ErrorException createGeneralException(String key)
    {
        return createGeneralException(key, new String[0]);
    }

    public ErrorException createGeneralException(String key, String param)
    {
        return createGeneralException(key, new String[] { param });
    }

    public ErrorException createGeneralException(String key, String[] params)
    {
        return new ErrorException(key, format(key, params));
    }

    /**
     * The param is the cause's message, or its class name when it has none.
     */
    public ErrorException createGeneralException(String key, Throwable cause)
    {
        return createGeneralException(key, new String[] { describe(cause) }, cause);
    }

    public ErrorException createGeneralException(String key, String[] params, Throwable cause)
    {
        ErrorException e = createGeneralException(key, params);
        if (null != cause)
        {
            e.initCause(cause);
        }
        return e;
    }

    public ErrorException createGeneralException(String key, String param, ExceptionType type)
    {
        return createGeneralException(key, param);
    }

    private String format(String key, String[] params)
    {
        String[] args = (null == params) ? new String[0] : params;
        String text = m_messages.getProperty(key);
        if (null == text)
        {
            return (0 == args.length) ? key : key + ": " + String.join(", ", args);
        }
        Object[] padded = Arrays.copyOf(args, Math.max(MIN_PARAMS, args.length), Object[].class);
        for (int i = args.length; i < padded.length; ++i)
        {
            padded[i] = "";
        }
        return MessageFormat.format(text, padded);
    }

    private static String describe(Throwable cause)
    {
        if (null == cause)
        {
            return "";
        }
        return (null != cause.getMessage()) ? cause.getMessage() : cause.getClass().getName();
    }
}
