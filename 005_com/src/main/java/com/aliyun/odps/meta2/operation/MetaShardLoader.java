/*
 * Fetches a table's shard from MetaHiveClient under the get-shard metric. When the parent table's
 * parameters carry a hub lifecycle entry, that value is parsed and set on the shard. Any failure,
 * including a bad lifecycle value, is wrapped as MetaException.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.meta2.model.ShardModel;
import com.aliyun.odps.meta2.util.MetaUtil;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaShardLoader implements Loader<Shard, Table> {

    private MetaHiveClient client;
    private static final Log LOG = LogFactory.getLog(MetaShardLoader.class);

    @Inject
    public MetaShardLoader(MetaHiveClient client) {
        this.client = client;
    }

    @Override
    public Shard load(Table parent, String id) throws MetaException {
        try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_GET_SHARD, LOG)) {
            // The client result must be a ShardModel; any other type causes a ClassCastException,
            // which is wrapped below.
            ShardModel shard = (ShardModel) client
                    .getShard(parent.getProject(), parent.getName());
            // A null shard is returned as-is, without reading the parameters.
            if (shard != null) {
                Map<String, String> paras = parent.getParameters();
                if (paras.containsKey(MetaUtil.HUB_LIFECYCLE)) {
                    // Long.valueOf turns "7" into 7L, while a non-numeric value throws
                    // NumberFormatException, which the catch wraps as MetaException.
                    shard.setHubLifecycle(Long.valueOf(paras.get(MetaUtil.HUB_LIFECYCLE)));
                }
            }
            return shard;
        } catch (Exception e) {
            throw new MetaException(e);
        }
    }
}
