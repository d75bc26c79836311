package com.aliyun.odps.xlib.common.listener;

import java.util.EventObject;

import com.aliyun.odps.Instance;

/**
 * Progress event of a running job, handed to a JobEventListener on each poll: the instance, its
 * name, the progress in percent and a status message.
 */
public class JobEvent extends EventObject {

    private String name;
    private Instance inst;
    private int progress;
    private String msg;

    /**
     * Name, instance and message stay null and progress stays 0 until set.
     */
    public JobEvent(Object src) {
        super(src);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Instance getInst() {
        return inst;
    }

    public void setInst(Instance inst) {
        this.inst = inst;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /** Terminated workers over every stage of the event's instance; 0 without an instance. */
    public int getTerminatedSysInstancesCount() throws Exception {
        // Recomputed on every call, not stored; any exception from the count is passed on.
        return inst == null ? 0
                : com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor.getTaskTerminatedSysInstancesCount(inst);
    }
}
