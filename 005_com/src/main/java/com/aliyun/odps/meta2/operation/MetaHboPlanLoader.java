/*
 * Fetches one HBO plan of a project by id from the meta client, timed under the HBO metric.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaHboPlanLoader implements Loader<HboPlan, Project> {

    private static final Log LOG = LogFactory.getLog(MetaHboPlanLoader.class);
    private MetaHiveClient client;

    @Inject
    public MetaHboPlanLoader(MetaHiveClient client) {
        this.client = client;
    }

    @Override
    public HboPlan load(Project parent, String id) throws MetaException {
        // Any exception from the lookup or from closing the profiling scope is wrapped in a new
        // MetaException, so callers see a single exception type.
        try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_GET_HBO, LOG)) {
            return client.getHBOPlan(parent.getName(), id);
        } catch (Exception e) {
            throw new MetaException(e);
        }
    }
}
