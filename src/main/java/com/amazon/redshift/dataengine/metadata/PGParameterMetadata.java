package com.amazon.redshift.dataengine.metadata;

import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.dsi.dataengine.utilities.ParameterType;
import com.amazon.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.redshift.client.PGMessagingContext;

/**
 * Parameter metadata that remembers the messaging context of the statement it belongs to.
 */
public class PGParameterMetadata extends ParameterMetadata
{
    /** The context of the prepared statement holding this parameter. */
    private final PGMessagingContext m_context;

    /**
     * @param parameterNumber The 1-based parameter number.
     * @param type The parameter direction.
     * @param sqlType The java.sql.Types code of the parameter.
     * @param context The context of the prepared statement.
     */
    public PGParameterMetadata(
        int parameterNumber,
        ParameterType type,
        int sqlType,
        PGMessagingContext context)
    {
        super(parameterNumber, type, new TypeMetadata((short) sqlType));
        m_context = context;
    }

    /**
     * @return The context of the prepared statement holding this parameter.
     */
    public PGMessagingContext getContext()
    {
        return m_context;
    }
}
