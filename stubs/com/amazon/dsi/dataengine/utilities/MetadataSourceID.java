// Stand-in for the host framework's metadata kinds: each JDBC DatabaseMetaData call's argument and result columns.
package com.amazon.dsi.dataengine.utilities;

import static com.amazon.dsi.dataengine.utilities.MetadataSourceColumnTag.*;

/**
 * A kind of catalog request. Argument tags follow the JDBC call's argument order; column tags are the
 * call's result columns in JDBC order.
 */
public enum MetadataSourceID
{
    /** getCatalogs() */
    CATALOG_ONLY(tags(), tags(TABLE_CAT)),
    /** getSchemas() */
    SCHEMA_ONLY(tags(), tags(TABLE_SCHEM, TABLE_CATALOG)),
    /** getSchemas(catalog, schemaPattern) */
    CATALOG_SCHEMA_ONLY(tags(TABLE_CATALOG, TABLE_SCHEM), tags(TABLE_SCHEM, TABLE_CATALOG)),
    /** getTables(catalog, schemaPattern, tableNamePattern, types); types come as one comma-separated string. */
    TABLES(tags(TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE),
        tags(TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE, REMARKS, TYPE_CAT, TYPE_SCHEM, TYPE_NAME,
            SELF_REFERENCING_COL_NAME, REF_GENERATION)),
    /** getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern) */
    COLUMNS(tags(TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME),
        tags(TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH,
            DECIMAL_DIGITS, NUM_PREC_RADIX, NULLABLE, REMARKS, COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB,
            CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE, SCOPE_CATALOG, SCOPE_SCHEMA, SCOPE_TABLE,
            SOURCE_DATA_TYPE, IS_AUTOINCREMENT, IS_GENERATEDCOLUMN)),
    /** getPrimaryKeys(catalog, schema, table) */
    PRIMARY_KEYS(tags(TABLE_CAT, TABLE_SCHEM, TABLE_NAME),
        tags(TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, KEY_SEQ, PK_NAME)),
    /** getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable) */
    FOREIGN_KEYS(tags(PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME),
        tags(PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, PKCOLUMN_NAME, FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME,
            FKCOLUMN_NAME, KEY_SEQ, UPDATE_RULE, DELETE_RULE, FK_NAME, PK_NAME, DEFERRABILITY)),
    /** getTablePrivileges(catalog, schemaPattern, tableNamePattern) */
    TABLE_PRIVILEGES(tags(TABLE_CAT, TABLE_SCHEM, TABLE_NAME),
        tags(TABLE_CAT, TABLE_SCHEM, TABLE_NAME, GRANTOR, GRANTEE, PRIVILEGE, IS_GRANTABLE)),
    /** getProcedures(catalog, schemaPattern, procedureNamePattern) */
    PROCEDURES(tags(PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME),
        tags(PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, RESERVED1, RESERVED2, RESERVED3, REMARKS,
            PROCEDURE_TYPE, SPECIFIC_NAME)),
    /** getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern) */
    PROCEDURE_COLUMNS(tags(PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, COLUMN_NAME),
        tags(PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, COLUMN_NAME, COLUMN_TYPE, DATA_TYPE, TYPE_NAME,
            PRECISION, LENGTH, SCALE, RADIX, NULLABLE, REMARKS, COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB,
            CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE, SPECIFIC_NAME)),
    /** getFunctions(catalog, schemaPattern, functionNamePattern) */
    FUNCTIONS_JDBC4(tags(FUNCTION_CAT, FUNCTION_SCHEM, FUNCTION_NAME),
        tags(FUNCTION_CAT, FUNCTION_SCHEM, FUNCTION_NAME, REMARKS, FUNCTION_TYPE, SPECIFIC_NAME)),
    /** getTypeInfo() */
    TYPE_INFO(tags(),
        tags(TYPE_NAME, DATA_TYPE, PRECISION, LITERAL_PREFIX, LITERAL_SUFFIX, CREATE_PARAMS, NULLABLE,
            CASE_SENSITIVE, SEARCHABLE, UNSIGNED_ATTRIBUTE, FIXED_PREC_SCALE, AUTO_INCREMENT, LOCAL_TYPE_NAME,
            MINIMUM_SCALE, MAXIMUM_SCALE, SQL_DATA_TYPE, SQL_DATETIME_SUB, NUM_PREC_RADIX)),
    /** getTableTypes() */
    TABLETYPE_ONLY(tags(), tags(TABLE_TYPE));

    private final MetadataSourceColumnTag[] m_argumentTags;
    private final MetadataSourceColumnTag[] m_columnTags;

    MetadataSourceID(MetadataSourceColumnTag[] argumentTags, MetadataSourceColumnTag[] columnTags)
    {
        m_argumentTags = argumentTags;
        m_columnTags = columnTags;
    }

    /** @return the tags of the call's arguments, in argument order (a copy). */
    public MetadataSourceColumnTag[] getArgumentTags()
    {
        return m_argumentTags.clone();
    }

    /** @return the tags of the call's result columns, in JDBC order (a copy). */
    public MetadataSourceColumnTag[] getColumnTags()
    {
        return m_columnTags.clone();
    }

    private static MetadataSourceColumnTag[] tags(MetadataSourceColumnTag... tags)
    {
        return tags;
    }
}
