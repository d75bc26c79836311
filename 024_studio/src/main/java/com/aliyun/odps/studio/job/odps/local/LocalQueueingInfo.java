/*
 * Fixed queueing information for local runs: each known property holds the string 1, and the
 * status is always TERMINATED.
 */
package com.aliyun.odps.studio.job.odps.local;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.job.odps.QueueingInfoEx;

public class LocalQueueingInfo implements QueueingInfoEx {
    private JSONObject properties = new JSONObject();

    public LocalQueueingInfo(){
        properties.put("waitPos","1");
        properties.put("priority","1");
        properties.put("clusterName","1");
        properties.put("quotaGroup","1");
    }

    @Override
    public <T> T getProperty(String key, Class<T> clz) {
        // Unknown keys give null; otherwise fastjson converts the stored string to clz, so
        // getProperty of waitPos with Integer.class gives 1.
        return properties.get(key) == null ? null : properties.getObject(key,clz);
    }

    @Override
    public String getStatus() {
        return "TERMINATED";
    }
}
