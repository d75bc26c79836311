/*
 * Declares configuration key names for interactive graph jobs, in addition to those inherited from
 * COMMON_GRAPH_CONF. Each constant is only a property name string; the class holds no values,
 * defaults or logic.
 */
package com.aliyun.odps.graph.analysis;

import com.aliyun.odps.graph.common.COMMON_GRAPH_CONF;

public class INTERACTIVE_GRAPH_CONF extends COMMON_GRAPH_CONF {
    public final static String INTERACTIVE_COMMAND = "odps.graph.interactive.command";
    public final static String IS_INTERACTIVE = "odps.graph.is.interactive";
    public final static String INTERACTIVE_LOAD = "odps.graph.interactive.load";
    public final static String INTERACTIVE_JOB = "odps.graph.interactive.job";
    public final static String INTERACTIVE_INSTANCE_ID = "odps.graph.interactive.instance.id";
    public final static String INTERACTIVE_LOAD_UDF = "odps.graph.interactive.load.udf";
    public final static String INTERACTIVE_SAVE_UDF = "odps.graph.interactive.save.udf";
    public final static String INTERACTIVE_COMPUTE_UDF = "odps.graph.interactive.compute.udf";
    public final static String INTERACTIVE_RESULT_LIMIT = "odps.graph.interactive.result.limit";
    public final static String INTERACTIVE_READ_MODE = "odps.graph.interactive.read.mode";
    public final static String INTERACTIVE_NUWA_STATE = "odps.graph.interactive.nuwa.state";

    /**
     * These two scheduling keys share the odps.graph.interactive.schedule prefix. Like the rest,
     * they are bare names with no default attached.
     */
    public final static String INTERACTIVE_SCHEDULE_MAX_PENDING = "odps.graph.interactive.schedule.max.pending";
    public final static String INTERACTIVE_SCHEDULE_CONCURRENT_LEVEL = "odps.graph.interactive.schedule.concurrent.level";
}
