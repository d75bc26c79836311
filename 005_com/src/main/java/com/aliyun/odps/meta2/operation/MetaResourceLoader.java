/*
 * Loads a resource of a project from MetaHiveClient. The parent supplies the project name and id
 * supplies the resource name. The call is timed under the get-resource metric, and every failure
 * is wrapped as MetaException.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaResourceLoader implements Loader<Resource, Project> {

    private MetaHiveClient client;
    private static final Log LOG = LogFactory.getLog(MetaResourceLoader.class);

    @Inject
    public MetaResourceLoader(MetaHiveClient client) {
        this.client = client;
    }

    @Override
    public Resource load(Project parent, String id) throws MetaException {
        try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_GET_RESOURCE, LOG)) {
            // Unlike the partition-size loader, this catch also wraps a MetaException thrown by
            // the client, so that exception becomes the cause of a new one.
            return client.getResource(parent.getName(), id);
        } catch (Exception e) {
            throw new MetaException(e);
        }
    }
}
