package com.aliyun.odps.mma.instrument;

import com.aliyun.odps.mma.constant.SourceType;
import com.aliyun.odps.mma.task.Task;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * One answer of the mms server to the agent's poll, filled by Gson from the reply. Besides the
 * action it always carries the data source's id, type, config and the agent key.
 */
@Data
public class MMAInstrument {
    public enum Action {
        NONE,
        CONN_TEST,
        START_META_SCAN,
        START_TASK,
        STOP_JOB,
        RESTART_AGENT,
        STOP_AGENT,
    }

    private Action action;
    private String msg;
    private String agentKey;
    private Integer maxTaskNum;
    private Long sourceId;
    private SourceType sourceType;
    private Long connTestTaskId;
    private Long metaTaskId;
    private List<Task> tasks;
    private List<StopJobAction> stopJobActions;
    /**
     * Gson fills these two as plain maps: nested objects become maps and JSON numbers become
     * Double.
     */
    private Map<String, Object> sourceConfig;
    private Map<String, Object> dstOdpsConfig;
}
