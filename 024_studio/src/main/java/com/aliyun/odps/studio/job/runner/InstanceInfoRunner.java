/*
 * Fills in an InstanceInfo from the InstanceInfoDao cache or from the server-side Instance it
 * references, and returns the same object it was given. With caching on, a cache hit copies the
 * stored fields without asking the server. A miss loads from the server and stores the result only
 * when that load succeeded. With caching off, the server is always asked and nothing is written to
 * the cache.
 */
package com.aliyun.odps.studio.job.runner;

import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.ReloadException;
import com.aliyun.odps.studio.account.UserInfoBuilder;
import com.aliyun.odps.studio.common.StudioOdpsInfo;
import com.aliyun.odps.studio.common.UserInfo;
import com.aliyun.odps.studio.job.cache.InstanceInfoDao;
import com.aliyun.odps.studio.job.info.InstanceInfo;
import com.aliyun.odps.studio.project.odps.Endpoint;

import java.time.Instant;
import java.util.Date;
import java.util.concurrent.Callable;

public class InstanceInfoRunner implements Callable<InstanceInfo> {
    private InstanceInfo instanceInfo;
    private boolean cache;

    public InstanceInfoRunner(InstanceInfo instanceInfo, boolean cache) {
        this.instanceInfo = instanceInfo;
        this.cache = cache;
    }

    @Override
    public InstanceInfo call() {
        if (cache) {
            InstanceInfo cacheInfo = InstanceInfoDao.getInstance().getInstanceInfo(
                instanceInfo.getEndpoint(), instanceInfo.getProjectName(), instanceInfo.getId());
            if (cacheInfo != null) {
                instanceInfo.setName(cacheInfo.getName());
                instanceInfo.setPriority(cacheInfo.getPriority());
                instanceInfo.setType(cacheInfo.getType());
                instanceInfo.setStatus(cacheInfo.getStatus());
                instanceInfo.setSubmitter(cacheInfo.getSubmitter());
                instanceInfo.setSubmitTime(cacheInfo.getSubmitTime());
                instanceInfo.setEndTime(cacheInfo.getEndTime());
                // Total time is derived from the submit and end times copied just above, so it
                // must come after them.
                instanceInfo.calculateTotalTime();
            } else {
                // A failed load is not cached, so the next cached call asks the server again
                // instead of reusing a record that holds only an error message.
                if (syncFromServer()) {
                    InstanceInfoDao.getInstance().insertOrUpdate(instanceInfo);
                }
            }
        } else {
            syncFromServer();
        }
        return instanceInfo;
    }

    /**
     * Returns false on an OdpsException or ReloadException after storing its message in errMsg;
     * any fields set before the failure stay set.
     */
    private boolean syncFromServer() {
        try {
            Instance instanceRef = instanceInfo.getInstanceRef();

            String account = instanceRef.getOwner();
            // On endpoints that Endpoint.isAliProd accepts, the owner string is parsed into a
            // UserInfo; elsewhere it is wrapped as given.
            if (Endpoint.isAliProd(instanceInfo.getEndpoint())) {
                instanceInfo.setSubmitter(UserInfoBuilder.buildUserInfoByParsingString(account));
            } else {
                instanceInfo.setSubmitter(new UserInfo(account));
            }
            instanceInfo.setSubmitTime(buildInstant(instanceRef.getStartTime()));
            instanceInfo.setEndTime(buildInstant(instanceRef.getEndTime()));
            instanceInfo.calculateTotalTime();
            instanceInfo.setStatus(StudioOdpsInfo.Status.fromOdpsInstanceStatus(instanceRef.getStatus()));
            // Only the first entry of the task-status map is used, and it is applied after
            // setStatus, so any status it sets replaces the instance-level one.
            instanceRef.getTaskStatus().values().stream().findFirst().ifPresent(status -> {
                instanceInfo.setStatusByTaskStatus(status);
            });
            instanceInfo.setPriority(instanceRef.getPriority());

            return true;
        } catch (OdpsException | ReloadException e) {
            instanceInfo.setErrMsg(e.getMessage());
            return false;
        }
    }

    /**
     * A null date, such as a missing end time, passes through as null.
     */
    private Instant buildInstant(Date date) {
        return date != null ? date.toInstant() : null;
    }
}
