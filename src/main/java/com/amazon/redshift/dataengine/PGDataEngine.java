/*
 * Turns SQL text into query executors and metadata requests into metadata sources for one
 * statement. prepare first rewrites a callable statement's call syntax and then splits the text
 * into statements. It hands a single statement to PGQueryExecutor and several to
 * PGBatchQueryExecutor, while prepareBatch always builds a batch executor. Each executor receives
 * the client, log, statement, socket timeout and the direct-execution flag as it stands at that
 * moment, so setDirectExecute affects only executors built after it. Catalog metadata sources wrap
 * the result of a query built by PGCatalogQueryBuilder and run at once on the client, while type
 * info and table types are built locally with no server round trip.
 */
package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.impl.DSIDataEngine;
import com.amazon.dsi.dataengine.impl.DSIEmptyMetadataSource;
import com.amazon.dsi.dataengine.impl.DSITableTypeOnlyMetadataSource;
import com.amazon.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.dsi.dataengine.interfaces.IResultSet;
import com.amazon.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.dsi.dataengine.utilities.OrderType;
import com.amazon.dsi.exceptions.ParsingException;
import com.amazon.jdbc.utils.ParseQueryUtils;
import com.amazon.redshift.client.PGClient;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.core.PGCallableStatementParser;
import com.amazon.redshift.core.PGCoreUtils;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.core.PGJDBCSettings;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.redshift.dataengine.metadata.PGJDBCTypeInfoMetadataSource;
import com.amazon.redshift.dataengine.metadata.PGMetadatSourceFromQuery;
import com.amazon.redshift.dataengine.metadata.PGProcedureColumnsMetadatSourceFromQuery;
import com.amazon.redshift.dataengine.metadata.PGTablePrivilegesMetadatSourceFromQuery;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * PostgreSQL implementation which implement the Data Engine interface  
 *
 */
public class PGDataEngine extends DSIDataEngine
{

    /**
     * Connection-level client that prepares and runs every query and catalog request issued by
     * this engine.
     */
    private PGClient m_client;
    /**
     * Owning statement: it answers the callable check, stores the return-placeholder flag and
     * receives the contexts pushed by executors.
     */
    private PGJDBCStatement m_statement; 
    private ILogger m_log;
    /**
     * Starts false and is only ever set to true by setDirectExecute; nothing here resets it, so it
     * stays true for every later prepare on this engine.
     */
    private boolean m_isDirectExecution;
    /**
     * Passed unchanged to every executor built by this engine.
     */
    private int m_socketTimeoutMS;
    /**
     * Connection settings handed to PGCatalogQueryBuilder whenever a catalog query is built.
     */
    private PGJDBCSettings m_settings;
    /**
     * Constructor.
     */

    public PGDataEngine(PGJDBCStatement statement, PGClient client, PGJDBCSettings settings, ILogger log, int socketTimeoutMS)
    {
        super(statement);
        m_statement = statement;
        m_log = log;
        m_client = client;
        m_settings = settings;
        m_isDirectExecution = false;
        m_socketTimeoutMS = socketTimeoutMS;
    }

    @Override
    public IQueryExecutor prepareBatch(List<String> queries) throws ParsingException, ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, queries);
        // Each list entry is used as its own statement; unlike prepare, no callable translation or
        // splitting is done here, and the final flag passed is true.
        return new PGBatchQueryExecutor(queries, m_client, m_log, m_isDirectExecution,m_statement, m_socketTimeoutMS,true);
    }

    /**
     *  Prepare a single Query in order to be executed
     */
    @Override
    public IQueryExecutor prepare(String query) throws ParsingException, ErrorException
    {
        List<String> queries;
        
        // remove "?=" where its a callable statement
        if (m_statement.isCallableStatement()) {
            try {
                // A new parser is made per call; Translate rewrites the call syntax and records
                // whether a return placeholder was present, which PGQueryExecutor later uses to
                // drop one slot from the parameter count.
                PGCallableStatementParser cp = new PGCallableStatementParser();
                cp.Translate(query);
                m_statement.sethasReturnQuestionMark(cp.isReturnParameter());
                query = cp.getResult();
            } catch(Exception e) {
                // Any parser failure, checked or unchecked, becomes a procedure parse error; query
                // is reassigned only after getResult succeeds, so the message carries the
                // untranslated text.
                throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                        PGJDBCMessageKey.PG_PROCEDURE_PARSE_ERROR.name(), new String[]{query}, e);
            }
        }

        try
        {
            // When the split yields two or more statements, the batch path below is taken instead
            // of the single executor.
            queries = ParseQueryUtils.splitQueries(query, true);
        }
        catch(com.amazon.jdbc.utils.ParsingException pe)
        {
            // Only the utility's own ParsingException is wrapped here, as a general execution
            // error whose message parts are "Parsing failed" and the query.
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                    PGJDBCMessageKey.PG_QUERY_EXE_GENERAL_ERR.name(),
                    new String[]{"Parsing failed", query}, pe);
        }
        
        if (1 == queries.size())
        {
            // The whole query string is passed rather than the split element, so the executor
            // receives the text exactly as translated above.
            return new PGQueryExecutor(query, m_client, m_log, m_isDirectExecution, m_statement, m_socketTimeoutMS);
        }
        else
        {
            // Each split statement becomes one batch entry; the final flag is false here, where
            // prepareBatch passes true.
            return new PGBatchQueryExecutor(queries, m_client, m_log, m_isDirectExecution,m_statement, m_socketTimeoutMS,false);
        }
    }

    @Override
    public void setDirectExecute()
    {
        // A PGQueryExecutor built after this call skips server-side preparation in its constructor
        // and sends the raw text at execute time instead.
        m_isDirectExecution = true;
    }
    
    /**
     * Returns the metadata result for the given metadata arguments.
     * 
     * 
     * @param metadataIDValue
     *            - the kind of metadata requested
     * @param metadataArgs
     *            - stores all the arguments required to make the metadata source
     * @param cacheStatementID
     * @param maxRowsToRetrieve
     * @param isForwardOnly
     * @param orderType
     *            - the requested ordering of the result
     * @return the metadata result
     * @throws ErrorException
     */
    @Override
    public IResultSet makeNewMetadataResult(MetadataSourceID metadataIDValue,
            ArrayList<String> metadataArgs, String cacheStatementID,
            String maxRowsToRetrieve, boolean isForwardOnly,
            OrderType orderType) throws ErrorException
    {

        // Primary keys are returned without ordering them.
        if (MetadataSourceID.PRIMARY_KEYS == metadataIDValue)
        {
            // The caller's orderType is ignored for this kind only; every other kind passes it
            // through on the call below.
            return super.makeNewMetadataResult(metadataIDValue, 
                                               metadataArgs, 
                                               cacheStatementID,
                                               maxRowsToRetrieve, isForwardOnly, 
                                               OrderType.NONE);
        }
        return super.makeNewMetadataResult(metadataIDValue, metadataArgs,
                                           cacheStatementID,
                                           maxRowsToRetrieve, isForwardOnly, orderType);
    }

    /**
     * Return a concrete IMetadataSource instance based on the parameters and the database
     * version
     * 
     * @param metadataIDValue
     * @param requestedColsMapping
     * @param cacheStmtID
     * @param maxRowsToRetrieve
     * @param isForwardOnly
     * @return the metadata source
     * @throws ErrorException
     */
    @Override
    protected IMetadataSource makeNewMetadataSource(MetadataSourceID metadataIDValue,
        Map<MetadataSourceColumnTag, String> requestedColsMapping,
        String cacheStmtID,
        String maxRowsToRetrieve, boolean isForwardOnly) throws ErrorException
    { 
        // Every branch of the switch assigns a newly built source, so this null is never returned.
        IMetadataSource metadataSource = null;
        PGMessagingContext messagingContext;
        
        // Catalog kinds run a built query on the server and wrap its messaging context; TYPE_INFO
        // and TABLETYPE_ONLY are built locally; any other kind gets an empty source.
        switch (metadataIDValue)
        {
            case CATALOG_ONLY:
            case SCHEMA_ONLY:
            case CATALOG_SCHEMA_ONLY:        
            case TABLES:
            case COLUMNS:
            case PRIMARY_KEYS:     
            case FOREIGN_KEYS:
                {
                    // Nothing in this method catches, so an ErrorException from building or
                    // running a catalog query propagates to the caller.
                    String queryString = PGCatalogQueryBuilder.BuildCatalogQuery(metadataIDValue, 
                                                                                 requestedColsMapping, m_settings);
                    
                    // Fetch size and max rows are both 0 and no warning listener is given; this
                    // group alone passes true as the last argument, while the other catalog
                    // branches pass false.
                    messagingContext = m_client.directExecute(queryString, PGCatalogQueryBuilder.getBindValues(metadataIDValue, requestedColsMapping), 0, 0,  null, true);
    
                    metadataSource = new PGMetadatSourceFromQuery(metadataIDValue, messagingContext, 0, m_log);
                }
                 break;
                
            case TABLE_PRIVILEGES:
                {
                   String queryString = PGCatalogQueryBuilder.BuildCatalogQuery(metadataIDValue, 
                                                                                requestedColsMapping, m_settings);
                  
                   messagingContext = m_client.directExecute(queryString, PGCatalogQueryBuilder.getBindValues(metadataIDValue, requestedColsMapping), 0, 0,  null, false);

                   // Table privileges use their own source type, which is not given the metadata
                   // ID.
                   metadataSource = new PGTablePrivilegesMetadatSourceFromQuery(messagingContext, 0, m_log);
                }
                 break;
             
            case PROCEDURES:
                {
                  String queryString = PGCatalogQueryBuilder.BuildCatalogQuery(metadataIDValue, 
                                                                               requestedColsMapping, m_settings);
                  
                  messagingContext = m_client.directExecute(queryString, PGCatalogQueryBuilder.getBindValues(metadataIDValue, requestedColsMapping), 0, 0,  null, false);
  
                  metadataSource =   new PGMetadatSourceFromQuery(metadataIDValue, messagingContext, 0, m_log);
                }
                break;
                 
            case PROCEDURE_COLUMNS:                
                // SERVER_VERSION must start with two numeric dot-separated parts; fewer parts or a
                // non-numeric part throws from the array index or parseInt.
                String[] versionSplit = PGCoreUtils.SERVER_VERSION.split("\\.");
                int majorVersion = Integer.parseInt(versionSplit[0]);
                int minorVersion = Integer.parseInt(versionSplit[1]);
                 
                // For example "9.2" gives major 9 and takes this branch, "8.4" gives major 8 and
                // minor 4 and also takes it, and "8.3" falls to the branch for older servers.
                if(majorVersion > 8 || (majorVersion == 8 && minorVersion >= 4))
                {
                  String queryString = PGCatalogQueryBuilder.BuildCatalogQuery(metadataIDValue, 
                                                                               requestedColsMapping, m_settings);
                  
                  messagingContext = m_client.directExecute(queryString, PGCatalogQueryBuilder.getBindValues(metadataIDValue, requestedColsMapping), 0, 0,  null, false);
  
                  metadataSource =  new PGMetadatSourceFromQuery(metadataIDValue, messagingContext, 0, m_log);
                  
                } else { // version < 8.4 only
                  // Older servers get a dedicated query built from the column mapping alone,
                  // without the settings, and a matching source type.
                  String queryString = PGCatalogQueryBuilder.buildProcedureColumnsQueryForOldPostgres(
                                                      requestedColsMapping);
  
                  messagingContext = m_client.directExecute(queryString, PGCatalogQueryBuilder.getBindValues(metadataIDValue, requestedColsMapping), 0, 0,  null, false);

                  metadataSource =  new PGProcedureColumnsMetadatSourceFromQuery(messagingContext, 0, m_log);
                } 

                break;
                            
            case TYPE_INFO:
                // Uses the base engine's logger from getLog rather than m_log.
                metadataSource = new PGJDBCTypeInfoMetadataSource(getLog());
                break;         
                
            case TABLETYPE_ONLY:
                // A fixed list, returned in this order whatever the server holds.
                List<String> tableTypes = new ArrayList<String>();
                tableTypes.add("TABLE");
                tableTypes.add("VIEW");
                tableTypes.add("SEQUENCE");
                tableTypes.add("INDEX");
                tableTypes.add("SYSTEM TABLE");
                tableTypes.add("SYSTEM TOAST TABLE");
                tableTypes.add("TEMPORARY TABLE");
                tableTypes.add("SYSTEM VIEW");
                tableTypes.add("TEMPORARY VIEW");
                tableTypes.add("SYSTEM INDEX");
                tableTypes.add("SYSTEM TOAST INDEX");
                tableTypes.add("TEMPORARY INDEX");
                tableTypes.add("TEMPORARY SEQUENCE");
                tableTypes.add("TYPE");
              
                metadataSource =  new DSITableTypeOnlyMetadataSource(getLog(), tableTypes);
                break;

            case FUNCTIONS_JDBC4:
              // On a Redshift server the if body is skipped and control falls through to default,
              // giving an empty source, because the break sits inside the if.
              if(!PGCoreUtils.REDSHIFT_SERVER)
              {
                // JDBC 4 Only
                String queryString = PGCatalogQueryBuilder.BuildCatalogQuery(metadataIDValue, 
                                                                             requestedColsMapping, m_settings);
                
                messagingContext = m_client.directExecute(queryString, PGCatalogQueryBuilder.getBindValues(metadataIDValue, requestedColsMapping), 0, 0,  null, false);

                metadataSource =  new PGMetadatSourceFromQuery(metadataIDValue, messagingContext, 0, m_log);
                break;
              }

            
            default:
                // don't know how to create this so we return an empty source
                metadataSource = new DSIEmptyMetadataSource(getLog());
                break;
        }

        // Callers can rely on a non-null source for every metadata ID.
        return metadataSource;
    }
}
