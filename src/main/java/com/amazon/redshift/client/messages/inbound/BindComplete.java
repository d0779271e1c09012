package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.IInboundMessage;

/**
 * The server bound a portal.
 */
public class BindComplete implements IInboundMessage
{
}
