/*
 * Represents one job instance on the service and sends every request to the instance path, which
 * is the project path plus "instances" and the instance name. Reads are GET requests that add a
 * key such as result, taskstatus, progress, summary, source, log or detail to select what comes
 * back; suspend, resume and terminate send a PUT with a small XML Status body; the static delete
 * sends a DELETE. An instance built with a result map is synchronous: getStatus reports TERMINATED
 * and getResult returns the stored map without a request. waitForCompletion polls getStatus under
 * the pause, timeout and error limits of WaitSettings, and can report task progress to a
 * ProgressListener. Owner and start and end times stay null until load() runs.
 */
package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.HttpMethod;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.ProjectEntity;
import com.aliyun.openservices.odps.authorization.AccessControllable;
import com.aliyun.openservices.odps.common.comm.ResponseMessage;
import com.aliyun.openservices.odps.common.parser.ResultParseException;
import com.aliyun.openservices.odps.common.utils.CodingUtils;
import com.aliyun.openservices.odps.common.utils.IOUtils;
import com.aliyun.openservices.odps.common.utils.PathBuilder;
import com.aliyun.openservices.odps.internal.ODPSUtils;
import com.aliyun.openservices.odps.jobs.internal.JobInstanceResultModel;
import com.aliyun.openservices.odps.jobs.internal.JobInstanceStatusModel;
import com.aliyun.openservices.odps.jobs.internal.JobInstanceTaskStatusModel;
import com.aliyun.openservices.odps.jobs.internal.JobModel;
import com.aliyun.openservices.odps.jobs.internal.JobResultParsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 表示 ODPS 的作业实例。
 * 
 */
public class JobInstance extends ProjectEntity implements AccessControllable {

    /**
     * 实例状态枚举类的定义。
     */
    public enum Status {

        /**
         * 实例正在运行的状态。
         */
        RUNNING("Running"),

        /**
         * 实例被暂停的状态。
         */
        SUSPENDED("Suspended"),

        /**
         * 实例停止的状态。
         */
        TERMINATED("Terminated");

        /**
         * Maps each wire string to its constant; it is filled once by the static block from
         * toString(), so the keys are exactly "Running", "Suspended" and "Terminated".
         */
        private static final Map<String, Status> strToEnum = new HashMap<String, Status>();
        static {
            for (Status t : values()) {
                strToEnum.put(t.toString(), t);
            }
        }

        private Status(String strVal) {
            this.strVal = strVal;
        }

        /**
         * Throws NullPointerException on null. The lookup is exact and case-sensitive, so
         * "running" or any unknown string yields null rather than an exception.
         */
        static Status fromString(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            return strToEnum.get(value);
        }

        @Override
        public String toString() {
            return strVal;
        }

        private String strVal;
    }

    private String name;
    private String owner;
    private Date startTime;
    private Date endTime;
    /**
     * Non-null only when the instance was built with a result map; getResult then returns this map
     * as is.
     */
    private Map<String, String> result;
    /**
     * Set only by the constructor and never changed afterwards; when true, getStatus and getResult
     * make no request.
     */
    private boolean isSync = false;

    /**
     * 构造一个 ODPS 作业实例。
     * 
     * @param project
     *            作用的 ODPS 项目
     * @param name
     *            作业的名称
     */
    public JobInstance(Project project, String name) {
        this(project, name, null);
    }

    /**
     * Any non-null map marks the instance as synchronous, even an empty one.
     */
    JobInstance(Project project, String name, Map<String, String> result) {
        super(project);
        this.name = name;
        this.result = result;
        if (result != null) {
            isSync = true;
        }
    }

    /**
     * 获取作业的名称。
     * 
     * @return 作业的名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取作业的所有者，只有在调用 {@link #load()}之后才可用。
     * 
     */
    public String getOwner() {
        return owner;
    }

    /**
     * 获取作业的开始时间，只有在调用 {@link #load()}之后才可用。
     * 
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * 获取作业的结束时间，只有在调用 {@link #load()}之后才可用。
     * 
     */
    public Date getEndTime() {
        return endTime;
    }

    /**
     * 加载作业实例的信息，比如作业实例的所有者、开始时间和结束时间等。
     * 
     */
    public void load() throws ODPSException, ClientException {

        String path = new PathBuilder().append(getProject().getUriPath(), "instances", name)
                .toString();

        // The meta parser yields a map keyed "owner", "starttime" and "endtime"; the casts expect
        // String and Date values, and a missing key leaves that field null.
        Map<String, Object> model = (Map<String, Object>) getProject().getConnection().request(
                path, HttpMethod.GET, null, null, null, 0,
                JobResultParsers.getInstanceMetaParser());

        owner = (String) model.get("owner");
        startTime = (Date) model.get("starttime");
        endTime = (Date) model.get("endtime");
    }

    /**
     * 删除作业实例。
     * 
     * @param project
     *            作用的 ODPS 项目
     * @param instanceName
     *            实例名称
     */
    public static void delete(Project project, String instanceName) throws ODPSException,
                                                                   ClientException {
        // Both arguments are checked before any path is built, so a null fails here without a
        // request.
        CodingUtils.assertParameterNotNull(project, "project");
        CodingUtils.assertParameterNotNull(instanceName, "instanceName");

        String path = new PathBuilder().append(project.getUriPath(), "instances", instanceName)
                .toString();

        ResponseMessage responseMessage = project.getConnection().request(path, HttpMethod.DELETE,
                null, null, null, 0);
        // Only the status of the call matters; the response body is closed without being read.
        ODPSUtils.closeResponseSilently(responseMessage);
    }

    /**
     * 获得作业的状态。
     * 
     * @return 作业的状态
     */
    public Status getStatus() throws ODPSException, ClientException {

        // A synchronous instance counts as finished from the start, so waitForCompletion returns
        // after a single check.
        if (isSync()) {
            return Status.TERMINATED;
        }

        JobInstanceStatusModel statusModel = (JobInstanceStatusModel) getProject().getConnection().request(getUriPath(),
                HttpMethod.GET, null, null, null,
                0, JobResultParsers.getInstanceStatusParser());

        // An unrecognised status string becomes null; waitForCompletion treats null as not
        // TERMINATED and keeps polling.
        return Status.fromString(statusModel.status);
    }

    /**
     * 获取作业的执行结果。
     * 
     * @return 作业的执行结果
     */
    public Map<String, String> getResult() throws ODPSException, ClientException {

        if (isSync()) {
            return this.result;
        }

        String path = getUriPath();
        Map<String, String> parameters = new HashMap<String, String>();
        // Only the key matters; its value is null, the same pattern the other view keys in this
        // class use.
        parameters.put("result", null);

        JobInstanceResultModel resultModel = (JobInstanceResultModel) getProject().getConnection().request(path,
                HttpMethod.GET, null, parameters, null, 0,
                JobResultParsers.getInstanceResultParser());

        // A LinkedHashMap keeps task results in the order the parser returns them; if a task name
        // appears twice, the later result replaces the earlier one.
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (JobInstanceResultModel.TaskResult r : resultModel.taskResults) {
            result.put(r.name, r.result.getString());
        }

        return result;
    }

    /**
     * 判断当前作业的运行是否为同步模式。
     * 
     */
    public boolean isSync() {
        return isSync;
    }

    /**
     * 等待作业完成。
     * 
     */
    public void waitForCompletion() throws ODPSException, ClientException {
        waitForCompletion(new WaitSettings(), null);
    }

    /**
     * 等待作业完成。
     * 
     * @param settings
     *            {@link WaitSettings} 的实例。
     * @param listener
     *            一个 {@link ProgressListener} 的实例，可以为 null。每次轮询时会通过监听器的
     *            {@link ProgressListener#getTaskNames()} 获得要监测的任务名，并将这些任务的进度通过
     *            {@link ProgressListener#report(Map)} 报告给调用方。
     *            监测进度时发生的错误会被忽略。
     * @throws ODPSException
     *             在作业出错时发生。
     * @throws ClientException
     *             在客户端发生错误或等待超时时发生。
     * 
     */
    public void waitForCompletion(WaitSettings settings, ProgressListener listener)
            throws ODPSException, ClientException {
        CodingUtils.assertParameterNotNull(settings, "settings");
        boolean listenProgress = listener != null;
        // Taken once, so the timeout covers the whole wait, including pauses spent on retries
        // after errors.
        long startTime = new Date().getTime();
        // Counts consecutive failed rounds only; it returns to 0 after each successful status
        // poll.
        int errors = 0;
        // The outer loop re-enters polling after an error that shouldRetryWait allows.
        for (;;) {
            try {
                while (getStatus() != Status.TERMINATED) {
                    if (listenProgress) {
                        // Any exception from progress requests or from the listener itself is
                        // swallowed, so monitoring never ends the wait.
                        try {
                            Map<String, TaskProgress> progresses = new HashMap<String, TaskProgress>();
                            for (String taskName : listener.getTaskNames()) {
                                TaskProgress progress = getTaskProgress(taskName);
                                progresses.put(taskName, progress);
                            }
                            listener.report(progresses);
                        } catch (Exception e) {
                            // 忽略这个错误
                        }
                    }
                    // The pause comes before the timeout check, so a wait can end up to one round
                    // past the limit. With a timeout of 1000 ms and rounds of about 600 ms, the
                    // check passes at 600 and fails at 1200.
                    settings.pauseStrategy.run();
                    // A timeout of zero or less disables this check, so the wait has no time
                    // limit.
                    if (settings.timeout > 0 &&
                            new Date().getTime() - startTime >= settings.timeout) {
                        // This exception is caught by the ClientException handler below. Because
                        // the time limit has passed, shouldRetryWait returns false and the
                        // exception is rethrown to the caller.
                        throw new ClientException("等待超时。");
                    }
                    errors = 0;
                }
                return;
            } catch (ODPSException ex) {
                errors++;
                if (shouldRetryWait(settings, errors, startTime)) {
                    // Waits one pause before polling again, so a failing call is not repeated at
                    // once.
                    settings.pauseStrategy.run();
                } else {
                    throw ex;
                }
            } catch (ClientException ex) {
                errors++;
                if (shouldRetryWait(settings, errors, startTime)) {
                    settings.pauseStrategy.run();
                } else {
                    throw ex;
                }
            }
        }
    }

    /**
     * Retries only when continueOnError is set, fewer than maxErrors consecutive errors have
     * occurred and the time limit has not passed. With maxErrors 3, the first and second errors
     * are retried and the third is thrown.
     */
    private boolean shouldRetryWait(WaitSettings settings, int errors, long startTime) {
        if (!settings.continueOnError) {
            return false;
        }

        if (errors >= settings.maxErrors) {
            return false;
        }

        if (settings.timeout > 0 && new Date().getTime() - startTime >= settings.timeout) {
            return false;
        }

        return true;
    }

    /**
     * 获取某个任务的详细信息。
     * 
     * @param taskName
     *            任务名称
     * @return 任务的详细信息
     */
    @Deprecated
    public TaskDetails getDetails(String taskName) throws ODPSException, ClientException {
        CodingUtils.assertParameterNotNull(taskName, "taskName");
        String path = getUriPath();
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("detail", null);
        parameters.put("taskname", taskName);

        ResponseMessage response = getProject().getConnection().request(path, HttpMethod.GET,
                null, parameters, null, 0);

        try {
            // A parse failure becomes an AssertionError, which is an Error, so handlers that catch
            // only ODPSException or ClientException will not catch it.
            return (TaskDetails) JobResultParsers.getTaskDetailsParser().getObject(response);
        } catch (ResultParseException e) {
            throw new AssertionError("解析返回结果失败。");
        }
    }

    /**
     * 获取某个任务的详细信息。
     * 
     * @param taskName
     *            任务名称
     * @return 任务的详细信息的输入流
     */
    public InputStream getTaskDetails(String taskName) throws ODPSException, ClientException {
        String path = getUriPath();
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("detail", null);
        parameters.put("taskname", taskName);

        ResponseMessage response = getProject().getConnection().request(path, HttpMethod.GET,
                null, parameters, null, 0);

        // The response is not closed here; the caller owns the returned stream and must close it.
        return response.getContent();
    }

    /**
     * 获取作业中各个任务的状态。
     * 
     * @return 作业中各个任务的状态
     */
    public Map<String, TaskStatus> getTaskStatus() throws ODPSException, ClientException {
        String path = getUriPath();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("taskstatus", null);

        JobInstanceTaskStatusModel resultModel = (JobInstanceTaskStatusModel) getProject().getConnection().request(path,
                HttpMethod.GET, null, parameters, null, 0,
                JobResultParsers.getTaskStatusParser());

        // Keyed by task name in the order returned; if a task name repeats, the later entry wins.
        Map<String, TaskStatus> result = new LinkedHashMap<String, TaskStatus>();
        for (TaskStatus r : resultModel.tasks) {
            result.put(r.getTaskName(), r);
        }

        return result;
    }

    /**
     * 获得作业中某个任务的进度。
     * 
     * @param taskName
     *            任务名称
     * @deprecated 请使用 {@link #getTaskProgress(String)} 来代替。
     */
    @Deprecated
    public TaskProgress getProgress(String taskName) throws ODPSException, ClientException {
        // Kept only as an alias; all logic is in getTaskProgress.
        return getTaskProgress(taskName);
    }

    /**
     * 获得作业中某个任务的进度。
     * 
     * @param taskName
     *            任务名称
     *
     */
    public TaskProgress getTaskProgress(String taskName) throws ODPSException, ClientException {
        CodingUtils.assertParameterNotNull(taskName, "taskName");

        String path = getUriPath();
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("progress", null);
        parameters.put("taskname", taskName);

        TaskProgress progress = (TaskProgress) getProject().getConnection().request(path, HttpMethod.GET, null,
                parameters, null, 0,
                JobResultParsers.getTaskProgressParser());
        return progress;
    }

    /**
     * 获得作业中指定任务的运行情况。
     * 
     * @param taskName
     *            任务名称
     */
    public TaskSummary getTaskSummary(String taskName) throws ODPSException, ClientException {
        CodingUtils.assertParameterNotNull(taskName, "taskName");

        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("summary", null);
        parameters.put("taskname", taskName);

        TaskSummary summary = (TaskSummary) getProject().getConnection().request(
                getUriPath(), HttpMethod.GET, null, parameters, null,
                0, JobResultParsers.getTaskSummaryParser());
        return summary;
    }

    /**
     * 获取作业提交的信息。
     * 
     */
    public Job getJob() throws ODPSException, ClientException {
        String path = getUriPath();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("source", null);

        JobModel resultModel = (JobModel) getProject().getConnection().request(
                path, HttpMethod.GET, null, parameters, null, 0,
                JobResultParsers.getJobParser());
        // The job definition is rebuilt from the parsed model and bound to this instance's
        // project.
        return new Job(getProject(), resultModel);
    }

    /**
     * 获取作业的日志。
     * 
     */
    public String getLog(String id, LogType logType, Integer size) throws ODPSException,
                                                       ClientException {
        // The id must be non-empty. logType and size are optional and are added as parameters only
        // when non-null.
        CodingUtils.assertStringNotNullOrEmpty(id, "id");

        String path = getUriPath();
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("log", null);
        parameters.put("id", id);
        if (logType != null) {
            parameters.put("logtype", logType.toString());
        }
        if (size != null) {
            parameters.put("size", size.toString());
        }
        ResponseMessage response = getProject().getConnection().request(path, HttpMethod.GET,
                null, parameters, null, 0);
        String result;
        try {
            // The body is decoded as UTF-8. A read failure becomes a ClientException, and the
            // finally block closes the response on both paths.
            result = IOUtils.readStreamAsString(response.getContent(), "utf-8");
        } catch (IOException e) {
            throw new ClientException("无法读取返回流。", e);
        } finally {
            ODPSUtils.closeResponseSilently(response);
        }
        return result;
    }

    /**
     * 暂停作业的执行。
     * 
     */
    public void suspend() throws ODPSException, ClientException {
        changeStatus(Status.SUSPENDED);
    }

    /**
     * 继续作业的执行。服务端返回 InvalidStatusSetting 错误时视为成功，其他错误最多重试 3 次。
     * 
     */
    public void resume() throws ODPSException, ClientException {
        // Loop trace: retry goes 3, 2, 1 and then fails at 0, so there are at most three attempts.
        // Each failed attempt is followed by a 3-second sleep, including the last one, so a full
        // failure takes about 9 seconds of sleeping.
        int retry = 3;
        int sleepTime = 3;
        Exception finalException = null;
        while (retry-- > 0) {
            try {
                changeStatus(Status.RUNNING);
                return;
            } catch (ODPSException e) {
                // The server's InvalidStatusSetting error code is treated as success and ends the
                // method with no retry.
                if ("InvalidStatusSetting".equals(e.getErrorCode())) {
                    return;
                }
                finalException = e;
            } catch (ClientException e) {
                finalException = e;
            }
            try {
                TimeUnit.SECONDS.sleep(sleepTime);
            } catch (InterruptedException e) {
                // An interrupt during the sleep stops retrying and is reported as an
                // ODPSException.
                throw new ODPSException(e.getMessage(), e);
            }
        }
        // finalException is always set here, because the loop only runs out after three failed
        // attempts. The last failure is wrapped again in the same exception category it came from.
        if (ODPSException.class.isInstance(finalException)) {
            throw new ODPSException(finalException.getMessage(), finalException);
        } else {
            throw new ClientException(finalException.getMessage(), finalException);
        }
    }

    /**
     * 中止作业的执行。
     * 
     */
    public void terminate() throws ODPSException, ClientException {
        changeStatus(Status.TERMINATED);
    }

    private void changeStatus(Status status) throws ODPSException, ClientException {
        byte[] content = buildStatusRequestContent(status);
        // The declared content length is the byte count of the UTF-8 body, not its character
        // count.
        ResponseMessage responseMessage = getProject().getConnection().request(getUriPath(),
                HttpMethod.PUT, null, null, new ByteArrayInputStream(content),
                content.length);
        ODPSUtils.closeResponseSilently(responseMessage);
    }

    /**
     * For SUSPENDED this builds the XML <Instance><Status>Suspended</Status></Instance>. The catch
     * cannot fire in practice, because every Java platform must support UTF-8.
     */
    private static byte[] buildStatusRequestContent(Status status) throws ClientException {
        StringBuilder builder = new StringBuilder();
        builder.append("<Instance><Status>").append(status.toString()).append("</Status></Instance>");
        try {
            return builder.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new ClientException(e);
        }
    }

    @Override
    public String getUriPath() {
        // The same path that load and delete build inline, so all requests for an instance go to
        // one resource.
        return new PathBuilder().append(getProject().getUriPath(), "instances", name).toString();
    }

}
