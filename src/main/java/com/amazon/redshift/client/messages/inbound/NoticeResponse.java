package com.amazon.redshift.client.messages.inbound;

import com.amazon.support.ILogger;

import java.nio.ByteBuffer;

/**
 * A notice or warning of the server; it carries the same fields as an error.
 */
public class NoticeResponse extends ErrorResponse
{
    public NoticeResponse(ByteBuffer body, int length, ILogger log)
    {
        super(body, length, log);
    }
}
