/*
 * Wraps the generated OpenAPI client that the agent uses to register itself, wait to be attached
 * to a data source, fetch pending actions, and report the state of metadata scans, connection
 * tests, migration tasks and task logs. The constructor builds the client from the endpoint and
 * credentials. registerAgent stores agentId, which waitForDataSourceAttaching then polls; that
 * call stores agentKey, which getIns sends. Source-scoped calls use sourceId, taken from
 * configuration or setSourceId. Each remote call runs through wrapWithTryCatch, so any failure
 * reaches callers as RestException.
 */
package com.aliyun.odps.mma.agent.rest;

import com.aliyun.maxcompute20220104.Client;
import com.aliyun.maxcompute20220104.models.CreateMmsAgentRequest;
import com.aliyun.maxcompute20220104.models.CreateMmsAgentResponse;
import com.aliyun.maxcompute20220104.models.CreateMmsTaskLogRequest;
import com.aliyun.maxcompute20220104.models.GetMmsAgentResponse;
import com.aliyun.maxcompute20220104.models.GetMmsAgentResponseBody;
import com.aliyun.maxcompute20220104.models.GetMmsAuthFileResponse;
import com.aliyun.maxcompute20220104.models.ListMmsDataSourceActionsRequest;
import com.aliyun.maxcompute20220104.models.ListMmsDataSourceActionsResponse;
import com.aliyun.maxcompute20220104.models.ListMmsDataSourceActionsResponseBody;
import com.aliyun.maxcompute20220104.models.UpdateMmsAsyncTaskRequest;
import com.aliyun.maxcompute20220104.models.UpdateMmsDataSourceScanRequest;
import com.aliyun.maxcompute20220104.models.UpdateMmsDataSourceScanResponse;
import com.aliyun.maxcompute20220104.models.UpdateMmsDataSourceScanResponseBody;
import com.aliyun.maxcompute20220104.models.UpdateMmsTaskRequest;
import com.aliyun.odps.mma.agent.res.MetaUploadUrl;
import com.aliyun.odps.mma.constant.ConnTestStatus;
import com.aliyun.odps.mma.constant.MetaTaskStatus;
import com.aliyun.odps.mma.exception.RestException;
import com.aliyun.odps.mma.instrument.MMAInstrument;
import com.aliyun.odps.mma.model.TaskLog;
import com.aliyun.odps.mma.task.Task;
import com.aliyun.odps.mma.utils.RestFunc;
import com.aliyun.odps.mma.utils.Sleep;
import com.aliyun.teaopenapi.models.Config;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MMAClient {

    private final Logger logger = LoggerFactory.getLogger(MMAClient.class);

    /**
     * Read from agent.is_in_vpc, default false; sent when listing actions and when marking a scan
     * done.
     */
    @Value("${agent.is_in_vpc:false}")
    boolean isInVpc;

    /**
     * Stays null when agent.name is not set, and is sent as it stands in registerAgent.
     */
    @Value("${agent.name:#{null}}")
    String agentName = null;

    /**
     * Null unless mms.source_id is set or setSourceId is called; the data-source, scan, async-task
     * and task requests below pass it as the source path value, and MMSApi reads it through
     * getSourceId.
     */
    @Value("${mms.source_id:#{null}}")
    String sourceId;

    /**
     * Number of seconds waitForDataSourceAttaching sleeps between polls.
     */
    @Value("${agent.heartbeat_rate:3}")
    int heartBeatRate = 3;

    /**
     * Set only when the constructor gets a non-null region; otherwise it stays null and getIns
     * sends null as the region.
     */
    String regionId;

    /**
     * Empty until waitForDataSourceAttaching or setAgentKey fills it; getIns sends whatever value
     * it holds.
     */
    private String agentKey = "";

    /**
     * Filled by registerAgent; waitForDataSourceAttaching uses it, so registration must come
     * first.
     */
    private String agentId;

    /**
     * Built with LONG_OR_DOUBLE, so untyped numbers in the JSON that getIns maps become Long when
     * whole and Double otherwise.
     */
    Gson gson;

    Client client;

    public MMAClient(@Value("${mms.region}") String regionId,
                     @Value("${mms.endpoint}") String mmsEndpoint,
                     @Value("${mms.access_id}") String accessId,
                     @Value("${mms.access_key}") String accessKey) {
        Config config = new Config();
        if (Objects.nonNull(regionId)) {
            config.setRegionId(regionId);
            this.regionId = regionId;
        }
        if (mmsEndpoint.startsWith("http://")) {
            mmsEndpoint = mmsEndpoint.substring(7);
        }
        if (mmsEndpoint.startsWith("https://")) {
            mmsEndpoint = mmsEndpoint.substring(8);
        }
        config.setEndpoint(mmsEndpoint);
        // Only endpoints that start with a loopback host use plain http; any other host keeps the
        // client's default protocol.
        if (mmsEndpoint.startsWith("127.0.0.1") || mmsEndpoint.startsWith("localhost")) {
            config.setProtocol("http");
        }
        config.setAccessKeyId(accessId);
        config.setAccessKeySecret(accessKey);

        try {
            client = new Client(config);
        } catch (Exception e) {
            logger.error("there is something wrong in config");
            // A client construction failure is rethrown unchecked, so the bean cannot be created
            // with a bad config.
            throw new RuntimeException(e);
        }

        GsonBuilder gs = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE);
        gson = gs.create();
    }

    /**
     * Creates an agent named agentName and keeps the returned id as a string for the later polling
     * call.
     */
    public void registerAgent() throws RestException {
        CreateMmsAgentRequest req = new CreateMmsAgentRequest();
        req.setAgentName(agentName);

        wrapWithTryCatch(() -> {
            CreateMmsAgentResponse res = client.createMmsAgent(req);
            agentId = res.getBody().getData().toString();
            return null;
        });
    }

    /**
     * Polls the agent record until it reports a positive source id, sleeping heartBeatRate seconds
     * between tries, then saves the agent key and returns the id. It has no time limit. An
     * interrupt during the sleep, or any API error, ends the loop as a RestException.
     */
    public Long waitForDataSourceAttaching() throws RestException {

        return wrapWithTryCatch(() -> {
            while (true) {
                logger.info("waiting for attaching to data source");

                GetMmsAgentResponse res = client.getMmsAgent(agentId);
                GetMmsAgentResponseBody.GetMmsAgentResponseBodyData data = res.getBody().getData();
                long sourceId = data.getSourceId();

                // A zero or negative id means no source is attached yet, so the loop sleeps and
                // asks again.
                if (sourceId > 0) {
                    logger.info("got source id: {}", sourceId);
                    agentKey = data.getKey();
                    return sourceId;
                }

                TimeUnit.SECONDS.sleep(heartBeatRate);
            }
        });
    }

    /**
     * Lists pending actions for this source and tells the service how many workers are free. The
     * typed response data is written to JSON and read back to map it onto MMAInstrument, so fields
     * are matched by their JSON names.
     */
    public MMAInstrument getIns(int availableWorker) throws RestException {

        return wrapWithTryCatch(() -> {
            ListMmsDataSourceActionsRequest req = new ListMmsDataSourceActionsRequest();
            req.setAgentKey(agentKey);
            req.setAvailableWorker(availableWorker);
            req.setRegion(this.regionId);
            req.setIsInVpc(this.isInVpc);

            ListMmsDataSourceActionsResponse res = client.listMmsDataSourceActions(this.sourceId,
                                                                                   req);
            ListMmsDataSourceActionsResponseBody.ListMmsDataSourceActionsResponseBodyData data =
                res.getBody().data;

            return gson.fromJson(gson.toJson(data), MMAInstrument.class);
        });
    }

    /**
     * Sets only the progress value, leaving status and the other request fields unset.
     */
    public void updateMetaTaskProgress(Long taskId, int progress) throws RestException {

        wrapWithTryCatch(() -> {
            UpdateMmsDataSourceScanRequest req = new UpdateMmsDataSourceScanRequest();
            req.setProgress(progress);
            client.updateMmsDataSourceScan(this.sourceId, taskId.toString(), req);
            return null;
        });
    }

    public void setMetaTaskStart(Long taskId) throws RestException {

        wrapWithTryCatch(() -> {
            UpdateMmsDataSourceScanRequest req = new UpdateMmsDataSourceScanRequest();
            req.setStatus(MetaTaskStatus.SCAN_DOING.toString());
            client.updateMmsDataSourceScan(this.sourceId, taskId.toString(), req);
            return null;
        });
    }

    /**
     * Marks the scan done with the three counts, which are read from the map under the keys
     * MetaTaskExecutor uses. Returns the URL and file name the service gives for uploading the
     * scan result.
     */
    public MetaUploadUrl setMetaTaskDone(Long taskId,
                                         Map<String, Integer> result) throws RestException {
        return wrapWithTryCatch(() -> {
            UpdateMmsDataSourceScanRequest req = new UpdateMmsDataSourceScanRequest();
            req.setStatus(MetaTaskStatus.SCAN_DONE.toString());
            UpdateMmsDataSourceScanRequest.UpdateMmsDataSourceScanRequestResult resultObj
                = new UpdateMmsDataSourceScanRequest.UpdateMmsDataSourceScanRequestResult();
            resultObj.setDatabases(result.get("databases"));
            resultObj.setTables(result.get("tables"));
            resultObj.setPartitions(result.get("partitions"));
            req.setResult(resultObj);
            req.setIsInVpc(isInVpc);
            UpdateMmsDataSourceScanResponse res = client.updateMmsDataSourceScan(sourceId,
                                                                                 taskId.toString(),
                                                                                 req);
            UpdateMmsDataSourceScanResponseBody.UpdateMmsDataSourceScanResponseBodyData data =
                res.getBody().getData();
            MetaUploadUrl uploadUrl = new MetaUploadUrl();
            uploadUrl.setUrl(data.getUrl());
            uploadUrl.setFileName(data.getFileName());
            return uploadUrl;
        });
    }

    /**
     * Records UPLOAD_DONE together with the file name that setMetaTaskDone returned.
     */
    public void setMetaTaskUploadDone(Long taskId, String fileName) throws RestException {

        wrapWithTryCatch(() -> {
            UpdateMmsDataSourceScanRequest req = new UpdateMmsDataSourceScanRequest();
            req.setStatus(MetaTaskStatus.UPLOAD_DONE.toString());
            req.setFileName(fileName);
            client.updateMmsDataSourceScan(this.sourceId, taskId.toString(), req);
            return null;
        });
    }

    /**
     * The caller chooses which failed status to report; MetaTaskExecutor passes SCAN_FAILED or
     * UPLOAD_FAILED.
     */
    public void setMetaTaskFailed(Long taskId, MetaTaskStatus status,
                                  String errMsg) throws RestException {

        wrapWithTryCatch(() -> {
            UpdateMmsDataSourceScanRequest req = new UpdateMmsDataSourceScanRequest();
            req.setStatus(status.toString());
            req.setErrorMsg(errMsg);
            client.updateMmsDataSourceScan(this.sourceId, taskId.toString(), req);
            return null;
        });
    }

    /**
     * Connection-test states go to the async-task call rather than the scan call, keyed by the
     * same source id and the task id.
     */
    public void setConnTestStart(Long taskId) throws RestException {

        wrapWithTryCatch(() -> {
            UpdateMmsAsyncTaskRequest req = new UpdateMmsAsyncTaskRequest();
            req.setStatus(ConnTestStatus.DOING.toString());
            client.updateMmsAsyncTask(this.sourceId, taskId.toString(), req);
            return null;
        });
    }

    public void setConnTestOk(Long taskId) throws RestException {

        wrapWithTryCatch(() -> {
            UpdateMmsAsyncTaskRequest req = new UpdateMmsAsyncTaskRequest();
            req.setStatus(ConnTestStatus.DONE.toString());
            req.setResult("OK");
            client.updateMmsAsyncTask(this.sourceId, taskId.toString(), req);
            return null;
        });
    }

    public void setConnTestFailed(Long taskId, String errorMsg) throws RestException {

        wrapWithTryCatch(() -> {
            UpdateMmsAsyncTaskRequest req = new UpdateMmsAsyncTaskRequest();
            req.setStatus(ConnTestStatus.FAILED.toString());
            req.setErrorMsg(errorMsg);
            client.updateMmsAsyncTask(this.sourceId, taskId.toString(), req);
            return null;
        });
    }

    /**
     * Sends the task's current status and whether it has partitions to migrate; setTaskStart sends
     * a start flag instead of a status.
     */
    public void setTaskStatus(Task task) throws RestException {

        wrapWithTryCatch(() -> {
            UpdateMmsTaskRequest req = new UpdateMmsTaskRequest();
            req.setStatus(task.getStatus().toString());
            req.setHasPartitions(task.hasPartitionsToMigrate());
            client.updateMmsTask(this.sourceId, task.getId().toString(), req);
            return null;
        });
    }

    public void setTaskStart(Task task) throws RestException {

        wrapWithTryCatch(() -> {
            UpdateMmsTaskRequest req = new UpdateMmsTaskRequest();
            req.setSetStart(true);
            req.setHasPartitions(task.hasPartitionsToMigrate());
            client.updateMmsTask(this.sourceId, task.getId().toString(), req);
            return null;
        });
    }

    /**
     * The task id is sent both in the request body and in the path; the log's status is sent as
     * its string form.
     */
    public void logTask(Long taskId, TaskLog log) throws RestException {

        wrapWithTryCatch(() -> {
            CreateMmsTaskLogRequest req = new CreateMmsTaskLogRequest();
            req.setTaskId(taskId);
            req.setAction(log.getAction());
            req.setStatus(log.getStatus().toString());
            req.setMsg(log.getMsg());
            client.createMmsTaskLog(this.sourceId, taskId.toString(), req);
            return null;
        });
    }

    public void resetSource() throws RestException {

        wrapWithTryCatch(() -> {
            client.resetMmsDataSource(this.sourceId);
            return null;
        });
    }

    /**
     * Deletes the async task with the given id under the current source.
     */
    public void rmAsyncJobStopTask(Long asyncTaskId) throws RestException {

        wrapWithTryCatch(() -> {
            client.deleteAsyncTask(this.sourceId, asyncTaskId.toString());
            return null;
        });
    }

    /**
     * Fetches an auth file by hash and decodes its Base64 content to raw bytes; content that is
     * not valid Base64 also reaches the caller as RestException.
     */
    public byte[] getFile(String fileHash) throws RestException {

        return wrapWithTryCatch(() -> {
            GetMmsAuthFileResponse res = client.getMmsAuthFile(fileHash);
            return Base64.getDecoder().decode(res.getBody().getData().getContent());
        });
    }

    /**
     * Retries func after each RestException, pausing via Sleep.sleep(3), and returns only when a
     * call succeeds; it never stops on its own, and exceptions of other types are not caught.
     */
    public void requestUntilOk(RestFunc func) {
        while (true) {
            try {
                func.call();
                return;
            } catch (RestException e) {
                logger.warn("failed to request mms", e);
                Sleep.sleep(3);
            }
        }
    }

    @FunctionalInterface
    private interface ApiCaller<T> {
        T call() throws Exception;
    }

    /**
     * Catches every exception from the call, checked or unchecked, and rethrows it as
     * RestException with the original as the cause; that is why the lambdas can call SDK methods
     * that throw Exception.
     */
    private static <T> T wrapWithTryCatch(ApiCaller<T> apiCaller) throws RestException {
        try {
            return apiCaller.call();
        } catch (Exception e) {
            throw new RestException(e);
        }
    }

    public String getSourceId() {
        return this.sourceId;
    }

    public void setSourceId(final String sourceId) {
        this.sourceId = sourceId;
    }

    public void setAgentKey(final String agentKey) {
        this.agentKey = agentKey;
    }

    public String getAgentId() {
        return agentId;
    }
}
