/*
 * Subclass of EmptyJobEventListener that overrides every listener method to throw
 * UnsupportedOperationException, so none of the parent's defaults can be reached; it can be added
 * to a listener list, but any notification, flag query or setter called on it fails at once.
 */
package com.aliyun.odps.xlib.common.listener;

public class TerminateJobEventListener extends EmptyJobEventListener {

    @Override
    public void newAsyncJob(JobEvent sle) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateSyncJob(JobEvent sle) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isStopJob() {
        // The parent returns false here; this override throws instead, so code that polls
        // isStopJob must not be given this listener.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setIsStop(boolean isStop) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isIsLastJob() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setIsLastJob(boolean isLastJob) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getInstanceNum() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setInstanceNum(int instanceNum) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setMessage(String result) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
