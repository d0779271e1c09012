package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.IInboundMessage;

/**
 * The server closed a portal or prepared statement.
 */
public class CloseComplete implements IInboundMessage
{
}
