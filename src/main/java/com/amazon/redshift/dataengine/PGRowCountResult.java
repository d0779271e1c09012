/*
 * Reports the row count of one batch slot of a messaging context by reading that slot's
 * CommandComplete message on each request, and releases the slot on close.
 */
package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.interfaces.IRowCountResult;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.client.messages.inbound.CommandComplete;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

/**
 * Wrapper for the CommandComplete message received following successful
 * execution.
 * 
 *  
 */
public class PGRowCountResult implements IRowCountResult
{
    private PGMessagingContext m_messagingContext = null;
    private int m_batchIndex = 0;
    private ILogger m_log = null;
    
    public PGRowCountResult(PGMessagingContext messagingContext, int index, ILogger log)
    {
        m_batchIndex = index;
        m_messagingContext = messagingContext;
        m_log = log;
    }

    /**
     * Replacing the context redirects later reads and close to it; passing null makes getRowCount
     * return 0 and close do nothing.
     */
    public void setMessagingContext(PGMessagingContext ctx)
    {
        m_messagingContext = ctx;
    }

    @Override
    public boolean hasRowCount()
    {
        // True even when getRowCount falls back to 0.
        return true;
    }
    
    /** 
     * Returns the row count as long.
     * 
     * @return The row count, or 0 when no CommandComplete message is available.
     */
    @Override
    public long getRowCount() throws ErrorException
    {
        CommandComplete cmd = null;
        if(null != m_messagingContext)
        {
            // Fetched again on every call, not cached here.
            cmd = m_messagingContext.getCommandCompleteMessage(m_batchIndex);
        }
        
        if(null != cmd)
        {
            if (m_log.isEnabled())
            {
                LogUtilities.logDebug(cmd.toString(), m_log);
            }

            return cmd.getNumRows();
        }
        else
        {
            // This fallback covers both a null context and a missing message.
            LogUtilities.logDebug("0", m_log);

            return 0;
        }
    }

    @Override
    public void close()
    {
        if(null != m_messagingContext)
        {
            m_messagingContext.closeBatch(m_batchIndex);
        }
    }
}
