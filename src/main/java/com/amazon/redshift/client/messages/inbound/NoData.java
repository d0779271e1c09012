package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.IInboundMessage;

/**
 * The described statement or portal returns no rows.
 */
public class NoData implements IInboundMessage
{
}
