package com.aliyun.odps.studio.debugger;

import com.aliyun.odps.Instance;

/**
 * Holds an Instance and a VertexInfo together in two public, mutable fields set by the
 * constructor.
 */
public class OdpsRemoteDebugParameters {
    public Instance instance;
    public VertexInfo vertexInfo;
    public OdpsRemoteDebugParameters(Instance instance, VertexInfo vertexInfo) {
        this.instance = instance;
        this.vertexInfo = vertexInfo;
    }
}
