// Stand-in for the host framework's warning listener: receives the warnings the driver posts.
package com.amazon.support;

import java.sql.SQLWarning;

/**
 * Receives warnings raised while a connection or statement is in use.
 */
public interface IWarningListener
{
    /** Posts one warning. */
    void postWarning(SQLWarning warning);
}
