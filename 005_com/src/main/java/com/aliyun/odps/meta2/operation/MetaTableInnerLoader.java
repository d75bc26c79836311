/*
 * Refreshes a table model in place. It re-reads the table with statistics from MetaHiveClient and
 * copies the storage descriptor, last modified time, parameters and metadata into the parent. It
 * returns true on success and reports every failure as MetaException.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.meta.exception.ConcurrentModificationException;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.meta2.model.TableModel;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaTableInnerLoader implements Loader<Boolean, Table> {
    private MetaHiveClient client;
    private static final Log LOG = LogFactory.getLog(MetaTableInnerLoader.class);

    @Inject
    public MetaTableInnerLoader(MetaHiveClient client) {
        this.client = client;
    }

    @Override
    public Boolean load(Table parent, String id) throws MetaException {
        try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_GET_TABLE, LOG)) {
            // This cast is inside the try, so a parent that is not a TableModel surfaces as
            // MetaException.
            TableModel tbl = (TableModel) parent;
            TableModel tblFetch = (TableModel) client.getTableWithStat(tbl.getProject(), tbl.getName());
            // A missing table is raised as ConcurrentModificationException, which the catch wraps
            // as the cause of a MetaException.
            if (tblFetch == null) {
                throw new ConcurrentModificationException("Table " + parent.getProject() + "." + parent.getName() +
                        " does NOT exist. Maybe there is a concurrent modification.");
            }

            // Only these four attributes are copied; the parent's other attributes keep their
            // current values.
            tbl.setStorageDescriptor(tblFetch.getStorageDescriptor());
            tbl.setLastModifiedTime(tblFetch.getLastModifiedTime());
            tbl.setParameters(tblFetch.getParameters());
            tbl.setMetaData(tblFetch.getMetaData());
            return true;
        } catch (Exception e) {
            throw new MetaException(e);
        }
    }
}
