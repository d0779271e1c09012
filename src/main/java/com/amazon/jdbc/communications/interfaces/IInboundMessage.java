package com.amazon.jdbc.communications.interfaces;

/**
 * A message received from the server and handed to a pipeline.
 */
public interface IInboundMessage
{
}
