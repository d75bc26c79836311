/*
 * Returns fixed capability strings without contacting any service and ignores every argument. The
 * path and cluster-home requests each get a constant token equal to their method name, and the
 * package-meta and user-defined requests return null.
 */
package com.aliyun.odps.sqltask.dependency;

import java.util.Collection;
import java.util.Map;

public class MockShenshuClient implements ShenshuClient {
    @Override
    public
    String getPanguPathsCapability(
        Map<String, Integer> requestBundle,
        int expireInHours,
        String relativeId
    ) {
        return "GetPanguPathsCapability";
    }

    @Override
    public
    String getClusterHomeCapability(
        Collection<String> clusterNames,
        int expireInHours,
        String relativeId
    ) {
        return "GetClusterHomeCapability";
    }
    @Override
    public
    String getPackageMetaCapabilityForSingleCluster(
        String clusterName,
        int expireInHours,
        String relativeId
    ) {
        // Null rather than a token, so callers must handle a missing capability.
        return null;
    }

    @Override
    public
    String getUserDefinedCapability(
        String clusterName,
        Map<String, Integer> requestBundle,
        int expireInHours,
        String relativeId
    ) {
        return null;
    }
}
