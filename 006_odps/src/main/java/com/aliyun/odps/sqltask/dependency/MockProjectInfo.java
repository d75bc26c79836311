/*
 * Builds Pangu URIs and cluster or package names from its arguments, using the fixed port 10240
 * and a trailing slash and printing each URI; the other lookups return constants or null.
 */
package com.aliyun.odps.sqltask.dependency;

public class MockProjectInfo implements ProjectInfo {
    @Override
    public String getPanguUri(String project, String cluster) {
        String path = "pangu://" + cluster + ":10240/" + project + "/";
        System.out.println("PanguUri" + path);
        return path;
    }

    @Override
    public String getPanguUri(String project, String cluster, String volume) {
        String path = "";
        if (volume != null && (! volume.isEmpty())) {
            path = "pangu://" + volume + "@" + cluster + ":10240/" + project + "/";
        } else {
            path = "pangu://" + cluster + ":10240/" + project + "/";
        }
        System.out.println("PanguUri" + path);
        return path;
    }

    @Override
    public String getNuwaAddress(String project, String clusterName) {
        return clusterName+project;
    }

    public String getClusterNameByPath(String path) {
        return "cluster";
    }

    /**
     * Only the exact string "true" turns isolation on and gives the bare package name; anything
     * else, null included, prefixes "cluster.project.".
     */
    public String getIsolationPackageName(
            String clusterName,
            String projectName,
            String sessionIsolationEnable
    ) {
        if (sessionIsolationEnable != null && sessionIsolationEnable.equals("true")) {
            return  "mocked.isolation.package.tar.gz";
        } else {
            return clusterName+"."+projectName+"."+"mocked.isolation.package.tar.gz";
        }
    }

    public String processIsolationPackage(String isolationPackage) {
        return null;
    }
}
