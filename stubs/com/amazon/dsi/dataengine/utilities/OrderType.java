// Stand-in for the host framework's metadata ordering choice: only "no ordering" is used here.
package com.amazon.dsi.dataengine.utilities;

/**
 * The order a metadata result is asked for in.
 */
public enum OrderType
{
    NONE
}
