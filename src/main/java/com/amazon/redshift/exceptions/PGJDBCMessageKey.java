/*
 * Defines a fixed set of enum constants naming driver error conditions, grouped by area such as
 * connection, metadata, query execution and parsing.
 */
package com.amazon.redshift.exceptions;

public enum PGJDBCMessageKey {
    CONN_DEFAULT_PROP_ERR,
    CONN_AUTH_MECH_UNSUPPORTED,
    CONN_GENERAL_ERR,
    CONN_TIMEOUT_ERR,
    CONN_PROPERTY_CONFLICT_ERR,
    CONN_INVALID_PROPERTY_VALUE,
    CONN_SESSION_ERR,
    CONN_DICONNECT_ERR,

    DRIVER_DEFAULT_PROP_ERR,

    METADATA_COLUMN_NOT_FOUND,
    INVALID_LOGIN,
    DATABASE_TABLE_GENERAL_ERR,
    PG_METADATA_GENERAL_ERR,
    PG_METADATA_INITIALIZATION_ERR,

    PG_QUERY_EXE_GENERAL_ERR,
    PG_QUERY_DATA_RETRIEVE_ERR,

    PG_PROCEDURE_PARSE_ERROR,

    PG_GENERAL_ERR,

    PG_BYTE_BUFFER_CONVERT_ERR,

    PG_PREPARE_EXECUTE_ERR,

    PG_PARAMETER_QUERY_BUILD_ERR,

    PG_SOCKET_TIMEOUT_ERR,

    PG_SUBARRAY_ERR,

    PG_PARSINGPROBLEM_ENCOUNTERED,

    /**
     * Declared last, so its ordinal follows every other constant; inserting a constant anywhere
     * above shifts the ordinals of the constants after it.
     */
    CONN_INVALID_PROPERTY_VALUE_TYPE_OR_RANGE,
}
