/*
 * Resolves storage locations for local runs. Each pangu or nuwa lookup builds LocalRunConfigs for
 * the current context's instance id and returns the file URI of a directory named after the
 * project under the configured path; cluster and volume are ignored. The cluster name is always
 * "localrun", and isolation package lookups return null.
 */
package com.aliyun.odps.sqltask.dependency.localrun;

import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.ProjectInfo;

import java.io.File;

public class LocalRunProjectInfo implements ProjectInfo {

    @Override
    public String getPanguUri(String project, String cluster) {
        LocalRunConfigs localConfigs = new LocalRunConfigs(Context.getInstance().getInstanceId());
        File panguFile = new File(localConfigs.getPanguPath(), project);
        // For a pangu path /tmp/p and project demo this yields file:/tmp/p/demo, with a trailing
        // slash if that directory exists.
        return panguFile.toURI().toString();
    }

    @Override
    public String getPanguUri(String project, String cluster, String volume){
        LocalRunConfigs localConfigs = new LocalRunConfigs(Context.getInstance().getInstanceId());
        File panguFile = new File(localConfigs.getPanguPath(), project);
        return panguFile.toURI().toString();
    }

    @Override
    public String getNuwaAddress(String project, String clusterName) {
        LocalRunConfigs localConfigs = new LocalRunConfigs(Context.getInstance().getInstanceId());
        File nuwaFile = new File(localConfigs.getNuwaPath(), project);
        return nuwaFile.toURI().toString();
    }

    @Override
    public String getClusterNameByPath(String path) {
        return "localrun";
    }

    @Override
    public String getIsolationPackageName(String clusterName, String projectName, String sessionIsolationEnable) {
        return null;
    }

    @Override
    public String processIsolationPackage(String isolationPackage) {
        return null;
    }
}
