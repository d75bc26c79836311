/*
 * Builds GraphEngineImpl instances from a context loaded from classpath configuration, a supplied
 * context, an existing Odps client, or explicit credentials. The four-string overload passes its
 * arguments to the context constructor in the order endpoint, project, id, key.
 */
package com.aliyun.odps.graph.analysis;

import com.aliyun.odps.Odps;
import com.aliyun.odps.graph.analysis.impl.ExecutionContext;
import com.aliyun.odps.graph.analysis.impl.GraphEngineImpl;

public class GraphEngineFactory {
    public static GraphEngine create() {
        ExecutionContext context = new ExecutionContext();
        return create(context);
    }

    public static GraphEngine create(ExecutionContext context) {
        return new GraphEngineImpl(context);
    }

    public static GraphEngine create(Odps odps) {
        return new GraphEngineImpl(odps);
    }

    public static GraphEngine create(String endpoint, String id, String key, String project) {
        ExecutionContext context = new ExecutionContext(endpoint, project, id, key);
        return create(context);
    }
}
