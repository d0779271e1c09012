package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.IInboundMessage;

/**
 * The server received an empty query.
 */
public class EmptyQueryResponse implements IInboundMessage
{
}
