package com.aliyun.openservices.odps.jobs;

/**
 * 表示 ODPS 中任务并行执行的 DAG 拓扑。
 * 
 */
public class ParallelDag extends Dag {

}
