package com.aliyun.odps.studio.intellij.job.manager;

import com.aliyun.odps.studio.intellij.job.ui.InstanceInfoView;
import com.aliyun.odps.studio.job.info.InstanceBasicData;
import com.aliyun.odps.studio.job.info.OdpsTaskDetail;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * One side of a job comparison. Each side queries and notifies the other.
 */
public interface JobDiffPartner {

    /**
     * sync method
     * called by diff partner
     */
    void switchToTab(InstanceInfoView.TabType tabType, String tabName);

    /**
     * sync method
     * called by diff partner
     *
     * @return true if completed
     */
    boolean isBasicCompleted();

    /**
     * sync method
     * called by diff partner
     *
     * @return true if completed
     */
    boolean isDetailCompleted();

    /**
     * sync method
     * called by diff partner
     *
     * @return job's basic data
     */
    InstanceBasicData getBasicData();

    /**
     * sync method
     * called by diff partner
     *
     * @return job's detail data
     */
    OdpsTaskDetail getTaskDetail();

    /**
     * The file that backs this job's view, if any.
     */
    VirtualFile getVirtualFile();

    /**
     * shows the job as plain text
     */
    void textView();

    /**
     * notifies about changed basic data of the partner
     *
     * @param instanceBasicData new data
     */
    void partnerDataChanged(InstanceBasicData instanceBasicData);

    /**
     * Notifies about changed task detail of the partner.
     */
    void partnerDataChanged(OdpsTaskDetail taskDetail);
}
