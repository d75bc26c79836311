/*
 * Abstract listener whose three exception callbacks default to empty bodies, so subclasses
 * override only those needed.
 */
package com.aliyun.odps.studio.intellij.job.manager;

public abstract class OpenJobDetailListener {

    public void loadBaicDataException(JobDetailEvent event) {
    }

    public void loadAyncDataException(JobDetailEvent event) {
    }

    public void loadFullDetailDataException(JobDetailEvent event) {
    }


}
