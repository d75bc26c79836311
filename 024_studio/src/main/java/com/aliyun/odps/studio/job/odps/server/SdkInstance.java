/*
 * Adapts an SDK Instance to the studio's InstanceEx interface. Most queries call the wrapped
 * instance, wrap each returned SDK object in the matching Sdk* adapter, and rethrow OdpsException
 * as StudioOdpsException. Task results first try a tunnel download for one task, then fall back to
 * the SDK's formatted results. Cancelling and fetching the source XML send raw REST requests
 * through the instance's client. Debug-log fetching chains LogOfFuxiInstanceRunner calls, and a
 * failed COREINFO fetch gets one more attempt after an untyped log request.
 */
package com.aliyun.odps.studio.job.odps.server;

import com.aliyun.odps.Instance;
import com.aliyun.odps.LogType;
import com.aliyun.odps.LogView;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Task;
import com.aliyun.odps.commons.transport.Response;
import com.aliyun.odps.rest.ResourceBuilder;
import com.aliyun.odps.rest.RestClient;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.job.detail.InstanceDebugUpdater;
import com.aliyun.odps.studio.job.detail.LogOfFuxiInstanceRunner;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.QueueingInfoEx;
import com.aliyun.odps.studio.job.odps.ResultEx;
import com.aliyun.odps.studio.job.odps.StageProgressEx;
import com.aliyun.odps.studio.job.odps.TaskEx;
import com.aliyun.odps.studio.job.odps.TaskStatusEx;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.studio.project.transfer.DataTransferHelper;
import com.aliyun.odps.tunnel.TunnelException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdkInstance extends InstanceWrapper implements InstanceEx {
    /**
     * Cached logview URL; null means not yet generated, and genLogViewUrl fills it on first use
     * and returns the same value afterwards.
     */
    private String logviewUrl;

    /**
     * Leaves the URL cache null, so the logview is generated on demand.
     */
    public SdkInstance(Instance instance) {
        this(instance, null);
    }

    /**
     * A non-null URL skips generation in genLogViewUrl; the instance is stored in the inherited
     * field that every method here reads.
     */
    public SdkInstance(Instance instance, String logviewUrl) {
        this.instance = instance;
        this.logviewUrl = logviewUrl;
    }

    @Override
    public void waitForSuccess() throws StudioOdpsException {
        try {
            instance.waitForSuccess();
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    @Override
    public Map<String, TaskStatusEx> getTaskStatus() throws StudioOdpsException {
        try {
            Map<String, Instance.TaskStatus> map1 = instance.getTaskStatus();
            Map<String, TaskStatusEx> map2 = new HashMap<>();
            for (Map.Entry<String, Instance.TaskStatus> entry : map1.entrySet()) {
                map2.put(entry.getKey(), new SdkTaskStatus(entry.getValue()));
            }
            return map2;
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    @Override
    public List<TaskEx> getTasks() throws StudioOdpsException {
        try {
            List<Task> sdkTasks = instance.getTasks();
            List<TaskEx> list = new ArrayList<>();
            for (Task task : sdkTasks) {
                list.add(new SdkTask(task));
            }
            return list;
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    @Override
    public Map<String, ResultEx> getTaskResultsWithFormat() throws StudioOdpsException {
        try {
            String taskName = getTaskName();
            // Tunnel reading only covers the single task named by getTaskName(), so a tunnel
            // result map always has exactly one entry under that name.
            boolean tunnelAvailable = InstanceUtil.tunnelSessionAvailable(instance, taskName);
            if (tunnelAvailable) {
                TunnelResult tunnelResult = getResultByTunnel();
                HashMap<String, ResultEx> result = new HashMap<>();
                result.put(taskName, tunnelResult);
                return result;
            }
        } catch (Throwable t) {
            // The failure is only printed; the caller still gets the SDK results below.
            t.printStackTrace();
        }

        try {
            // Each SDK result is wrapped in SdkResult, keeping the format string that the SDK
            // reports for it.
            Map<String, Instance.Result> sdkResults = instance.getTaskResultsWithFormat();
            Map<String, ResultEx> results = new HashMap<>();
            for (Map.Entry<String, Instance.Result> entry : sdkResults.entrySet()) {
                results.put(entry.getKey(), new SdkResult(entry.getValue()));
            }
            return results;
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    /**
     * DataTransferHelper reads this instance's output for its project and id and returns the rows
     * together with their schema.
     */
    private TunnelResult getResultByTunnel() throws IOException, TunnelException {
        return new DataTransferHelper(instance.getOdps(), getProject(), getId()).readInstanceResultByTunnel();
    }

    @Override
    public QueueingInfoEx getQueueingInfo() throws StudioOdpsException {
        try {
            Instance.InstanceQueueingInfo queueingInfo = instance.getQueueingInfo();
            return new SdkQueueingInfo(queueingInfo);
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    @Override
    public List<StageProgressEx> getTaskProgress(String taskName) throws StudioOdpsException {
        try {
            List<Instance.StageProgress> sdkProgress = instance.getTaskProgress(taskName);
            List<StageProgressEx> list = new ArrayList<>();
            for (Instance.StageProgress progress : sdkProgress) {
                list.add(new SdkStageProgress(progress));
            }
            return list;
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    @Override
    public String genLogViewUrl() throws StudioOdpsException {
        // If generation throws, the cache stays null, so the next call tries again.
        if (logviewUrl == null) {
            LogView logViewObj = new LogView(instance.getOdps());
            try {
                // The logview lifetime comes from OdpsUtil.LOGVIEW_HOUR.
                logviewUrl = logViewObj.generateLogView(instance, OdpsUtil.LOGVIEW_HOUR);
            } catch (OdpsException e) {
                throw new StudioOdpsException(e);
            }
        }

        return logviewUrl;
    }

    @Override
    public int cancelInstance() {
        StudioUI UI = StudioUIManager.getInstance().getUI();
        String project = instance.getProject();
        String instId = instance.getId();
        RestClient client = instance.getOdps().getRestClient();
        HashMap<String, String> headers = new HashMap<>();
        // The request body is XML, so the content type is set to match it.
        headers.put("Content-Type", "application/xml");
        String resource = ResourceBuilder.buildInstanceResource(project, instId);

        Response resp = null;
        try {
            // No query parameters are sent; the body alone carries the Terminated status change.
            resp = client.stringRequest(resource, "PUT", null, headers, "<?xml version=\"1.0\" ?>\n" + "<Instance>\n" + "<Status>Terminated</Status>\n"
                    + "</Instance>");
        } catch (OdpsException e) {
            UI.showErrorMessage("Cancel instance encounter error: " + e.getMessage(), "Error");
            return -1;
        }
        return resp.getStatus();
    }

    @Override
    public String getVirtualFileName() {
        // The instance id is used as the virtual file name, so two wrappers of the same instance
        // give the same name.
        return getId();
    }

    @Override
    public String getSourceXml() throws StudioOdpsException {
        // Sends a GET on the instance resource with a "source" parameter that has no value, then
        // decodes the response body as UTF-8.
        String resource = ResourceBuilder.buildInstanceResource(instance.getProject(), instance.getId());
        Map<String, String> params = new HashMap<>();
        params.put("source", null);

        try {
            Response res = instance.getOdps().getRestClient().request(resource, "GET", params, null, null);
            return new String(res.getBody(), StandardCharsets.UTF_8);
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    @Override
    public String getEndPoint() {
        return instance.getOdps().getEndpoint();
    }

    @Override
    public String setTaskInfo(String taskName, String infoKey, String infoValue) throws StudioOdpsException {
        try {
            // Passes the arguments through and returns the SDK's response string unchanged.
            return instance.setTaskInfo(taskName, infoKey, infoValue);
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    @Override
    public String getTaskInfo(String taskName, String infoKey) throws StudioOdpsException {
        try {
            return instance.getTaskInfo(taskName, infoKey);
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
    }

    /**
     * Exposes the wrapped SDK Instance for callers that need SDK calls that InstanceEx does not
     * offer.
     */
    public Instance getInstance() {
        return instance;
    }

    /**
     * On success the result goes to source under the requested log type. On error, COREINFO takes
     * the retry chain, STDOUT and STDERR show the exception message, and other types get null.
     * Each path ends in exactly one updateUIData call.
     */
    public void getLogOfFuxiInstance(LogType logType, String logId, InstanceDebugUpdater source) {
        new LogOfFuxiInstanceRunner(instance, logId, logType, new AsyncFinishListener<String>() {
            @Override
            public void taskFinished(String result) {
                source.updateUIData(logType, result);
            }

            @Override
            public void taskError(Exception e) {
                if (logType == LogType.COREINFO) {
                    //When fetching COREINFO fails, run a log request without a type first, then fetch COREINFO again
                    triggerCoreAnalyze(instance, logId, source);
                } else {
                    // Other log types receive null instead of the error text, but the updater is
                    // still called.
                    String text = null;
                    if (logType == LogType.STDOUT || logType == LogType.STDERR) {
                        text = e.getMessage();
                    }
                    source.updateUIData(logType, text);
                }
            }
        }).call();
    }

    //try to generate the cpp_core
    private void triggerCoreAnalyze(Instance instance, String logId, InstanceDebugUpdater source) {
        // Runs the runner with a null log type and ignores its outcome: success and error both
        // move on to finalGetCppCore, so COREINFO is retried exactly once.
        new LogOfFuxiInstanceRunner(instance, logId, null, new AsyncFinishListener<String>() {
            @Override
            public void taskFinished(String result) {
                finalGetCppCore(instance, logId, source);
            }

            @Override
            public void taskError(Exception e) {
                finalGetCppCore(instance, logId, source);
            }
        }).call();
    }

    private void finalGetCppCore(Instance instance, String logId, InstanceDebugUpdater source) {
        // Last attempt, with no further retry: an error reports null for COREINFO, which ends the
        // chain started in getLogOfFuxiInstance.
        new LogOfFuxiInstanceRunner(instance, logId, LogType.COREINFO, new AsyncFinishListener<String>() {
            @Override
            public void taskFinished(String result) {
                source.updateUIData(LogType.COREINFO, result);
            }

            @Override
            public void taskError(Exception e) {
                source.updateUIData(LogType.COREINFO, null);
            }
        }).call();
    }
}
