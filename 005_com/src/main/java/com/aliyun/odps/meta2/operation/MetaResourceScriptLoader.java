/*
 * Downloads a resource's content as a string through ResourceScriptClient, identifying it by the
 * resource's project and name. The call is profiled with a jni scope and a JNI metric rather than
 * a meta one.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.ResourceScriptClient;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaResourceScriptLoader implements Loader<String, Resource> {

    private ResourceScriptClient client;
    private static final Log LOG = LogFactory.getLog(MetaResourceScriptLoader.class);

    @Inject
    public MetaResourceScriptLoader(ResourceScriptClient client) {
        this.client = client;
    }

    @Override
    public String load(Resource parent, String id) throws MetaException {
        try (MetaProfiling ignore = MetaProfiling.jni(MetaMetrics.JNI_GET_RESOURCE, LOG)) {
            // There is no catch, so exceptions from the download reach the caller as thrown, after
            // the profiling scope closes.
            return client.downloadResource(parent.getProject(), parent.getName());
        }
    }
}
