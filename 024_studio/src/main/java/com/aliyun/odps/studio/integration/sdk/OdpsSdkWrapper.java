/*
 * Lets callers query a studio project's job instances without building an Odps client themselves.
 * Each query asks OdpsUtil for a client from the project's current access settings, then passes
 * that client, the filters and a completion listener to RemoteProxy. The instance-list and
 * queue-list queries also return a Future, while the status query reports only through its
 * listener.
 */
package com.aliyun.odps.studio.integration.sdk;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.job.info.AsyncInstanceInfo;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class OdpsSdkWrapper {
    public static final Long LOGVIEW_HOUR = 8L;
    private StudioOdpsProject odpsProject;

    public OdpsSdkWrapper(StudioOdpsProject odpsProject) {
        this.odpsProject = odpsProject;
    }

    /**
     * The client is looked up from the project's access object on every call, so a change to the
     * project's access settings applies to the next query.
     */
    public Odps getSdkOdps() {
        OdpsProjectAccess access = odpsProject.getProjectAccess();
        return OdpsUtil.getOdps(access);
    }

    public  Future<List<Instance>> getJobInfo(Date from, Date end, boolean ownerOnly, Instance.Status status, String instFilter,
                                     AsyncFinishListener<List<Instance>> listener) {
        Odps odps = getSdkOdps();
        return RemoteProxy.getInstanceListInfo(odps, from, end, ownerOnly, status, instFilter, listener);
    }

    /**
     * Nothing is returned; results arrive only through the listener, as a map keyed like the
     * supplied instance map.
     */
    public void getTaskStatus(long timeStamp, Map<Integer, Instance> instanceMap, AsyncFinishListener<Map<Integer, AsyncInstanceInfo>> listener) {
        Odps odps = getSdkOdps();
        RemoteProxy.getInstanceListStatus(timeStamp, instanceMap, odps, listener);
    }

    public Future<List<Instance.InstanceQueueingInfo>> getJobQueueList(Date from, Date end, boolean ownerOnly,
                                                        Instance.Status status, String instFilter,
                                                        AsyncFinishListener<List<Instance.InstanceQueueingInfo>> listener) {
        Odps odps = getSdkOdps();
        return RemoteProxy.getJobQueueList(odps, from, end, ownerOnly, status, instFilter, listener);
    }
}
