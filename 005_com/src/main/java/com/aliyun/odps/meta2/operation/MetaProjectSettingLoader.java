/*
 * Fetches one SQL setting of a project from MetaHiveClient. The parent project's name and the key
 * given as id select the setting, and the call is timed under the project-setting metric.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaProjectSettingLoader implements Loader<String, Project> {

    private static final Log LOG = LogFactory.getLog(MetaProjectSettingLoader.class);
    private MetaHiveClient client;

    @Inject
    public MetaProjectSettingLoader(MetaHiveClient client) {
        this.client = client;
    }

    @Override
    public String load(Project parent, String id) throws MetaException {
        // There is no catch here, so whatever the client throws reaches the caller unwrapped. The
        // profiling scope still closes when that happens.
        try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_GET_PROJECT_SETTING, LOG)) {
            return client.getProjectSqlSetting(parent.getName(), id);
        }
    }
}
