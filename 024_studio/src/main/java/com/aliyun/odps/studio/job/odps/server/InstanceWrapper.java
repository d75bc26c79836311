/*
 * Wraps an ODPS SDK Instance and forwards status, metadata and task queries to it, turning each
 * OdpsException into StudioOdpsException so callers catch one exception type. Nothing in this
 * class assigns the instance field, so it must be set before any method runs. The two task-detail
 * methods change the read timeout of the REST client shared through the instance's Odps object,
 * and restore the earlier value in a finally block.
 */
package com.aliyun.odps.studio.job.odps.server;

import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.commons.transport.Response;
import com.aliyun.odps.rest.ResourceBuilder;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InstanceWrapper {
    /**
     * Read timeout passed to the REST client only while task details are fetched.
     */
    private static final int DETAIL_READ_TIME_OUT_IN_S = 30;

    protected Instance instance;

    public boolean isTerminated() {
        return instance.isTerminated();
    }

    public boolean isSuccessful() throws StudioOdpsException {
        try {
            return instance.isSuccessful();
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    public void stop() throws StudioOdpsException {
        try {
            instance.stop();
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    public String getId() {
        return instance.getId();
    }

    public String getProject() {
        return instance.getProject();
    }

    public int getPriority() throws StudioOdpsException {
        try {
            return instance.getPriority();
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    public String getJobName() throws StudioOdpsException {
        try {
            return instance.getJobName();
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    public String getOwner() {
        return instance.getOwner();
    }

    public Date getStartTime() {
        return instance.getStartTime();
    }

    public Date getEndTime() {
        return instance.getEndTime();
    }
    public String getStatus() {
        return instance.getStatus().toString();
    }

    /**
     * Returns the first name in the set's iteration order, or null when the instance has no tasks;
     * with several tasks, which one comes back depends on that order.
     */
    public String getTaskName() throws StudioOdpsException {
        try {
            Iterator<String> iterator = instance.getTaskNames().iterator();
            if (!iterator.hasNext()) {
                return null;
            }
            return iterator.next();
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    public String getTaskQuotaJson(String taskName) throws StudioOdpsException {
        try {
            return instance.getTaskQuotaJson(taskName);
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    public Map<String, String> getTaskResults() throws StudioOdpsException {
        try {
            return instance.getTaskResults();
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    public Set<String> getTaskNames() throws StudioOdpsException {
        try {
            return instance.getTaskNames();
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    public String getTaskDetailJson2(String taskName) throws StudioOdpsException {
        // The old timeout is read before it is changed because the client is shared, and without
        // the restore in finally every later request through it would keep the detail timeout,
        // even after a failure.
        int oriReadTimeout = instance.getOdps().getRestClient().getReadTimeout();
        try {
            instance.getOdps().getRestClient().setReadTimeout(DETAIL_READ_TIME_OUT_IN_S);
            return instance.getTaskDetailJson2(taskName);
        } catch (OdpsException e) {
            StudioManager.getInstance().getStudioLogger().error(InstanceWrapper.class, "getTaskDetailJson2 error", e);
            throw new StudioOdpsException(e);
        } finally {
            instance.getOdps().getRestClient().setReadTimeout(oriReadTimeout);
        }
    }

    /**
     * Sends the same detail request by hand, a GET on the instance resource with the detail and
     * taskname parameters, and returns the raw response body without parsing it into a string.
     */
    public byte[] getTaskDetailJson2ForBytes(String taskName) throws StudioOdpsException {
        int oriReadTimeout = instance.getOdps().getRestClient().getReadTimeout();
        try {
            Map<String, String> params = new HashMap<String, String>();
            // The detail parameter is added with a null value, so only its key goes with the
            // request while taskname carries the task.
            params.put("detail", null);
            params.put("taskname", taskName);

            instance.getOdps().getRestClient().setReadTimeout(DETAIL_READ_TIME_OUT_IN_S);
            String resource =
                    ResourceBuilder.buildInstanceResource(instance.getProject(), instance.getId());

            Response result =
                    instance.getOdps().getRestClient().request(resource, "GET", params, null, null);

            return result.getBody();
        } catch (OdpsException e) {
            StudioManager.getInstance().getStudioLogger().error(InstanceWrapper.class, "getTaskDetailJson2 error", e);
            throw new StudioOdpsException(e);
        } finally {
            instance.getOdps().getRestClient().setReadTimeout(oriReadTimeout);
        }
    }

    /**
     * Returns null when the SDK gives no summary for the task, otherwise its summary text.
     */
    public String getTaskSummary(String taskName) throws StudioOdpsException {
        try {
            Instance.TaskSummary taskSummary = instance.getTaskSummary(taskName);
            if (taskSummary == null) {
                return null;
            }
            return taskSummary.getSummaryText();
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }
}
