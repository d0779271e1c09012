package com.amazon.redshift.client.messages;

import com.amazon.jdbc.communications.interfaces.IOperationMetadata;
import com.amazon.redshift.client.messages.inbound.BindComplete;
import com.amazon.redshift.client.messages.inbound.CommandComplete;
import com.amazon.redshift.client.messages.inbound.EmptyQueryResponse;
import com.amazon.redshift.client.messages.inbound.ErrorResponse;
import com.amazon.redshift.client.messages.inbound.NoData;
import com.amazon.redshift.client.messages.inbound.ParameterDescription;
import com.amazon.redshift.client.messages.inbound.ReadyForQuery;
import com.amazon.redshift.client.messages.inbound.RowDescription;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What a messaging context knows of one operation. The reader thread stores the descriptions and the
 * bind completion as they arrive; the context stores the rest as it reads its messages.
 */
public class OperationMetadataImpl implements IOperationMetadata
{
    public final AtomicBoolean m_openOperation = new AtomicBoolean(true);
    public final AtomicBoolean m_syncSent = new AtomicBoolean(false);
    public ErrorResponse m_errorResponse;
    public CommandComplete m_commandCompleteFromPipeline;
    public boolean m_closeCompleteFromPipeline;
    public EmptyQueryResponse m_emptyQueryResponse;
    public ReadyForQuery m_readyForQueryFromPipelineForPrepare;
    public ReadyForQuery m_readyForQueryFromPipelineForQuery;
    public volatile BindComplete m_bindComplete;
    public volatile NoData m_noData;
    public volatile RowDescription m_rowDescription;
    public volatile ParameterDescription m_parameterDescription;
}
