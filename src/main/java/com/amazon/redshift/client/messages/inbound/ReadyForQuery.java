package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.IInboundMessage;

/**
 * The server is ready for the next query.
 */
public class ReadyForQuery implements IInboundMessage
{
}
