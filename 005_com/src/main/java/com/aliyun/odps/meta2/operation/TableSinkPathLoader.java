/*
 * Resolves the storage path that a write into a table should use. The token argument is JSON text
 * decoded into a TableSinkInfo, which carries a table name, an optional partition spec and an
 * overwrite flag. The partition spec is copied into an ordered map. That map, the injected cluster
 * name and the parent's project then go to the metastore client's overwrite or append location
 * lookup.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.JsonUtils;
import com.aliyun.odps.meta2.TableSinkInfo;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.common.collect.Maps;
import com.google.common.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableSinkPathLoader implements Loader<String, Project> {

    /**
     * Log output and profiling from this class appear under MetaProjectSettingLoader's category,
     * since that class is the one passed to getLog.
     */
    private static final Log LOG = LogFactory.getLog(MetaProjectSettingLoader.class);

    /**
     * Guice injects this field after the constructor runs. On an injected instance, the
     * "metaservice.running.cluster" binding therefore replaces the initializer value before load
     * can be called.
     */
    @Inject
    @Named("metaservice.running.cluster")
    private String clusterName = "";

    private MetaHiveClient client;

    @Inject
    public TableSinkPathLoader(MetaHiveClient client) {
        this.client = client;
    }

    @Override
    public String load(Project parent, String token) throws MetaException {
        try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_GET_TABLE_SINK_PATH, LOG)) {
            // The anonymous TypeToken subclass supplies the full TableSinkInfo type to JsonUtils
            // for decoding.
            TableSinkInfo sinkInfo = JsonUtils.fromJson(token, new TypeToken<TableSinkInfo>() {
            }.getType());
            // partSpec stays null when the decoded sink has no partition spec, and that null is
            // forwarded to the client unchanged.
            Map<String, String> partSpec = null;
            if (sinkInfo.getPartSpec() != null) {
                // A LinkedHashMap keeps keys in the order getPartSpec().keys() yields them, so the
                // client receives the partition keys in that same order.
                partSpec = Maps.newLinkedHashMap();
                for (String key : sinkInfo.getPartSpec().keys()) {
                    partSpec.put(key, sinkInfo.getPartSpec().get(key));
                }
            }
            // Overwrite and append use separate client calls with identical arguments, and the
            // choice between them depends only on the decoded flag.
            if (sinkInfo.isOverwrite()) {
                return client.getTableLocation4OverWrite(clusterName, parent.getProject(), sinkInfo.getTableName(), partSpec);

            } else {
                return client.getTableLocation4Append(clusterName, parent.getProject(), sinkInfo.getTableName(), partSpec);
            }
        }
    }

}
