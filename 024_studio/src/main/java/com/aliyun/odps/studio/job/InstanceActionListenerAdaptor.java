/*
 * Implements every InstanceActionListener callback as a no-op, so a listener can extend it and
 * override only the callbacks it needs.
 */
package com.aliyun.odps.studio.job;

import com.aliyun.odps.LogType;
import com.aliyun.odps.studio.job.detail.InstanceDebugUpdater;
import com.aliyun.odps.studio.job.odps.InstanceEx;

import java.util.List;
import java.util.Set;

public class InstanceActionListenerAdaptor implements InstanceActionListener {


    /**
     * The parameter is named logId here but receives the interface's fuxiJobId argument.
     */
    @Override
    public void debugFuxiInstance(String logId) {

    }

    @Override
    public void asyncUpdateDebugProfileInfo(LogType logType, String fuxiJobId, InstanceDebugUpdater updater) {

    }

    @Override
    public void showTableDetail(String tableName, Set<String> partitionSpec) {

    }

    @Override
    public void openFuxiInstanceDetail(String fuxiJobId, String fuxiTaskNameInGraph, String fuxiInstId) {

    }

    @Override
    public void openFuxiTaskDetail(String fuxiJobId, String fuxiTaskNameInGraph) {

    }

    @Override
    public void openTableFromGraph(String project, String tableName, List<String> partitionSpecList) {

    }

    @Override
    public void switchToSourceTab() {

    }

    @Override
    public void switchToResultTab() {

    }

    /**
     * Returns null unless overridden, so callers relying on this default must handle a missing
     * cluster name.
     */
    @Override
    public String getClusterName() {
        return null;
    }

    /**
     * Also null by default, because this class holds no instance.
     */
    @Override
    public InstanceEx getInstance() {
        return null;
    }

    @Override
    public void openJobConfigPane() {

    }

}
