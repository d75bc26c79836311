/*
 * Callback contract with one method, receiving the instance whose detail editor was closed.
 */
package com.aliyun.odps.studio.intellij.job.manager;

import com.aliyun.odps.studio.job.odps.InstanceEx;

public interface FileEditorCloseListener {

    public void detailEditorClosed(InstanceEx instance);
}
