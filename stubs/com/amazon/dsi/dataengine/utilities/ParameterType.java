// Stand-in for the host framework's parameter directions.
package com.amazon.dsi.dataengine.utilities;

/**
 * The direction of a statement parameter.
 */
public enum ParameterType
{
    INPUT, OUTPUT, INPUT_OUTPUT
}
