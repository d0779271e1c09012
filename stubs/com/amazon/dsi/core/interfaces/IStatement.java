// Stand-in for the host framework's statement interface: gives the data engine the statement's logger.
package com.amazon.dsi.core.interfaces;

import com.amazon.support.ILogger;

/**
 * A data-engine statement as the host sees it.
 */
public interface IStatement
{
    ILogger getLog();
}
