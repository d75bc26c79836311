/*
 * Holds the three extra values that an OfflineLogviewModel carries in its extraInfoModel field: a
 * logview URL string, a list of PlanData and a queueing info object from com.aliyun.odps.Instance.
 * Each field starts null, and each getter returns exactly the reference last passed to its setter.
 */
package com.aliyun.odps.studio.job.logview;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.job.info.PlanData;

import java.util.List;

/** 离线logview文件中的ExtraInfo */
public class ExtraInfoModel {

    /** logview url */
    private String logviewUrl;

    /** plans info */
    private List<PlanData> plans;

    /** queueing info */
    private Instance.InstanceQueueingInfo queueingInfo;

    public String getLogviewUrl() {
        return logviewUrl;
    }

    public void setLogviewUrl(String logviewUrl) {
        this.logviewUrl = logviewUrl;
    }

    public List<PlanData> getPlans() {
        return plans;
    }

    public void setPlans(List<PlanData> plans) {
        this.plans = plans;
    }

    public Instance.InstanceQueueingInfo getQueueingInfo() {
        return queueingInfo;
    }

    public void setQueueingInfo(Instance.InstanceQueueingInfo queueingInfo) {
        this.queueingInfo = queueingInfo;
    }
}
