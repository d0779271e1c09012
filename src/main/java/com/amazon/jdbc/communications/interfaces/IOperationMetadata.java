package com.amazon.jdbc.communications.interfaces;

/**
 * What a pipeline learns about one of its operations while the server answers it.
 */
public interface IOperationMetadata
{
}
