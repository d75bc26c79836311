/*
 * Loads one function of a project from the meta client, timing the call under the get-function
 * metric.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaFunctionLoader implements Loader<Function, Project> {

    private static final Log LOG = LogFactory.getLog(MetaFunctionLoader.class);
    private MetaHiveClient client;

    @Inject
    public MetaFunctionLoader(MetaHiveClient client) {
        this.client = client;
    }

    @Override
    public Function load(Project parent, String id) throws MetaException {
        // The parent project supplies the name and id is the function name; any exception, a
        // MetaException included, is wrapped in a new MetaException.
        try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_GET_FUNCTION, LOG)) {
            return client.getFunction(parent.getName(), id);
        } catch (Exception e) {
            throw new MetaException(e);
        }
    }
}
