// Stand-in for the host framework's JDBC-layer message keys: the two the result builder uses.
package com.amazon.exceptions;

/**
 * Message keys owned by the JDBC layer.
 */
public enum JDBCMessageKey
{
    NO_ROWCOUNT_GENERATED,
    NO_RESULTSET_GENERATED
}
