/*
 * Gives the planner a function's project, builtin status, average CPU cycles and properties.
 */
package com.aliyun.odps.lot.cbo.type;

import com.google.common.collect.ImmutableMap;

public interface OdpsFunction {
    String getProject();
    boolean isBuiltin();
    double averageCPUCycles();
    ImmutableMap<String, String> getProperties();
}
