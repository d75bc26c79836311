/*
 * Returns a table's storage location by reading the table again through the metastore client,
 * timed under the table-get metric. The id argument is never used: project and name come from the
 * parent Table. A missing table raises a ConcurrentModificationException, which the outer catch
 * wraps in a MetaException like every other failure.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.meta.exception.ConcurrentModificationException;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaTableLocationLoader implements Loader<String, Table> {
    private static final Log LOG = LogFactory.getLog(MetaTableLocationLoader.class);
    private MetaHiveClient client;

    @Inject
    public MetaTableLocationLoader(MetaHiveClient client) {
        this.client = client;
    }

    @Override
    public String load(Table parent, String id) throws MetaException {
        try {
            try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_GET_TABLE, LOG)) {

                // The parent supplies only project and name, and its own storage descriptor is not
                // consulted, so the location comes from this fresh read.
                Table tbl = client.getTable4Read(parent.getProject(), parent.getName());
                // A null read is treated as the table having gone away after the caller obtained
                // parent; for project p and table t the message starts "Table p.t does NOT exist."
                if (tbl == null) {
                    throw new ConcurrentModificationException("Table " + parent.getProject() + "." + parent.getName() + " does NOT exist. "
                            + "Maybe there is a concurrent modification.");
                } else {
                    return tbl.getStorageDescriptor().getLocation();
                }
            }
        } catch (Exception e) {
            throw new MetaException(e);
        }

    }
}
