// Stand-in for the host framework's query executor interface: prepare-once, execute-many statement work.
package com.amazon.dsi.dataengine.interfaces;

import com.amazon.dsi.dataengine.utilities.ExecutionContexts;
import com.amazon.dsi.dataengine.utilities.ExecutionResults;
import com.amazon.dsi.dataengine.utilities.ParameterInputValue;
import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.dsi.exceptions.BadDefaultParamException;
import com.amazon.support.IWarningListener;
import com.amazon.support.exceptions.ErrorException;

import java.util.List;
import java.util.Map;

/**
 * Runs a prepared query (or batch) and hands back its results.
 */
public interface IQueryExecutor
{
    void cancelExecute() throws ErrorException;

    void clearCancel();

    void clearPushedParamData() throws ErrorException;

    void close();

    void finalizePushedParamData() throws ErrorException;

    ExecutionResults getResults() throws ErrorException;

    /** Gives the types the application bound, keyed by zero-based parameter index. */
    void pushMappedParamTypes(Map<Integer, TypeMetadata> m) throws ErrorException;

    void pushParamData(int paramId, ParameterInputValue param) throws BadDefaultParamException, ErrorException;

    /** Executes once per context in contexts. */
    void execute(ExecutionContexts contexts, IWarningListener warningListener) throws ErrorException;

    List<ParameterMetadata> getMetadataForParameters() throws ErrorException;

    int getNumParams() throws ErrorException;
}
