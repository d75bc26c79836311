/*
 * Declares the callbacks a job instance view uses to ask its host to act: start debugging or fetch
 * debug profiles for a Fuxi job, open table, Fuxi task or Fuxi instance details, switch between
 * source and result tabs, and open the job config pane. It also reports the current cluster name
 * and instance.
 */
package com.aliyun.odps.studio.job;

import com.aliyun.odps.LogType;
import com.aliyun.odps.studio.job.detail.InstanceDebugUpdater;
import com.aliyun.odps.studio.job.odps.InstanceEx;

import java.util.List;
import java.util.Set;

public interface InstanceActionListener {

    /**
     * 通知该接口启动debug逻辑
     */
    void debugFuxiInstance(String fuxiJobId);

    /**
     * 异步更新 debug 的 profile 信息，由 InstanceDebugUpdater 接收
     */
    void asyncUpdateDebugProfileInfo(LogType logType, String fuxiJobId, InstanceDebugUpdater updater);

    /**
     * 显示表格数据
     */
    void showTableDetail(String tableName, Set<String> partitionSpec);

    /**
     * 打开 Fuxi instance 详情
     */
    void openFuxiInstanceDetail(String fuxiJobId, String fuxiTaskNameInGraph, String fuxiInstId);


    /**
     * 打开相应的fuxi任务
     */
    void openFuxiTaskDetail(String fuxiJobId, String fuxiTaskNameInGraph);

    /**
     * 点击执行图中的表名，打开相应的表
     */
    void openTableFromGraph(String project, String tableName, List<String> partitionSpecList);
    void switchToSourceTab();
    void switchToResultTab();

    String getClusterName();

    InstanceEx getInstance();

    void openJobConfigPane();
}
