/*
 * Callback contract for job events: two notification methods receive a JobEvent, and getter/setter
 * pairs carry a stop flag, a last-job flag, an instance count and a message.
 */
package com.aliyun.odps.xlib.common.listener;

import java.util.EventListener;

public interface JobEventListener extends EventListener {

    public void newAsyncJob(JobEvent sle);
    public void updateSyncJob(JobEvent sle);

    public boolean isStopJob();
    public void setIsStop(boolean isStop);

    public boolean isIsLastJob();
    public void setIsLastJob(boolean isLastJob);

    public int getInstanceNum();
    public void setInstanceNum(int instanceNum);

    public void setMessage(String result);
}
