/*
 * Triggers a data-version check of a table through MetaHiveClient, timed under the check-version
 * metric. The outcome is conveyed by the client's effects and exceptions, not by the return value.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaTableDataLoader implements Loader<Boolean, Table> {

    private MetaHiveClient client;

    private static final Log LOG = LogFactory.getLog(MetaTableDataLoader.class);

    @Inject
    public MetaTableDataLoader(MetaHiveClient client) {
        this.client = client;
    }

    @Override
    public Boolean load(Table parent, String id) throws MetaException {
        try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_CHECK_VERSION, LOG)) {
            // There is no catch, so exceptions from the check reach the caller unwrapped.
            client.checkTableDataVersion(parent);
            return null;
        }
    }
}
