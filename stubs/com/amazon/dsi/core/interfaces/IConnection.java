// Stand-in for the host framework's connection interface: connection properties by numeric id.
package com.amazon.dsi.core.interfaces;

import com.amazon.dsi.core.utilities.Variant;
import com.amazon.support.exceptions.ErrorException;

/**
 * A data-engine connection as the host sees it.
 */
public interface IConnection
{
    /** @return the property with the given id, or null when unset. */
    Variant getProperty(int key);

    /** Sets the property with the given id. */
    void setProperty(int key, Variant value) throws ErrorException;
}
