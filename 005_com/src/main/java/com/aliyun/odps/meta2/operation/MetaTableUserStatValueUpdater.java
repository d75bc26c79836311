/*
 * Writes one user statistic for a table through the metastore client, timed under the user-stat
 * update metric. Project and table name come from the parent, and id and data are forwarded
 * unchanged. Success returns true. Any failure is logged and returned as false rather than thrown,
 * so callers must check the result.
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

public class MetaTableUserStatValueUpdater implements Updater<Table, String> {
    private static final Log LOG = LogFactory.getLog(MetaTableUserStatValueUpdater.class);
    private MetaHiveClient client;

    @Inject
    public MetaTableUserStatValueUpdater(MetaHiveClient client) {
        this.client = client;
    }

    @Override
    public Boolean update(Table parent, String id, String data) throws MetaException {
        try {
            try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_UPDATE_USER_STAT, LOG)) {
                client.updateUserStatValue(parent.getProject(), parent.getName(), id, data);
                return true;
            }
        } catch (Exception e) {
            // Only the exception message is logged, without its stack trace, so an exception with
            // no message logs null.
            LOG.error(e.getMessage());
            return false;
        }
    }

}
