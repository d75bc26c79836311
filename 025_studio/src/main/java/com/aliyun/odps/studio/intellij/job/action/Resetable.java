/*
 * Lets a filter control return its selection to the default.
 */
package com.aliyun.odps.studio.intellij.job.action;

public interface Resetable {
    void reset();
}
