/*
 * Do-nothing JobEventListener whose notification methods and setters discard their arguments, so
 * its getters return constants no matter what was set before.
 */
package com.aliyun.odps.xlib.common.listener;

public class EmptyJobEventListener implements JobEventListener {

    @Override
    public void newAsyncJob(JobEvent sle) {
    }

    @Override
    public void updateSyncJob(JobEvent sle) {
    }

    @Override
    public boolean isStopJob() {
        // Always false, because setIsStop stores nothing.
        return false;
    }

    @Override
    public void setIsStop(boolean isStop) {
    }

    @Override
    public boolean isIsLastJob() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setIsLastJob(boolean isLastJob) {
    }

    @Override
    public int getInstanceNum() {
        // Fixed at 1 because setInstanceNum stores nothing; calling setInstanceNum(4) and then
        // this method still returns 1.
        return 1;
    }

    @Override
    public void setInstanceNum(int instanceNum) {
    }

    @Override
    public void setMessage(String result) {
    }

}
