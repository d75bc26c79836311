/*
 * Saves a job instance's logview data to a local file and reads such files back. save puts the
 * file under a per-project folder, named by instance id plus the .logview suffix. In the internal
 * environment it first tries to download a prepared file over HTTP; if that fails for any reason,
 * it falls back to FileSystemInstanceModelBuilder. The builder gathers status, timing headers,
 * queue, source, task status, detail and progress through the ODPS REST client into a
 * FileSystemInstanceModel, which is written as JSON. The two read methods check the path and then
 * parse a file into one of two different models.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.Instance;
import com.aliyun.odps.commons.transport.Response;
import com.aliyun.odps.rest.ResourceBuilder;
import com.aliyun.odps.rest.RestClient;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.integration.httpclient.HttpClientFacade;
import com.aliyun.odps.studio.integration.httpclient.HttpClientUtils;
import com.aliyun.odps.studio.integration.httpclient.HttpMethod;
import com.aliyun.odps.studio.job.logview.OfflineLogviewModel;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.studio.job.odps.server.SdkInstance;
import com.aliyun.odps.studio.job.odps.util.URIUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;

public class InstanceTransfer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    public static final String LOGVIEW_SUFFIX = ".logview";
    /**
     * One shared HTTP client facade, created once when the class loads and used by
     * saveLogviewFromServer for every download.
     */
    public static final HttpClientFacade CLIENT_FACADE = new HttpClientFacade(HttpClientUtils.createHttpClient(300000, 20000, false));

    /**
     * Returns the absolute path of the written file. Both branches write to the same target file,
     * and any earlier file at that path has already been deleted.
     */
    public static String save(InstanceEx instance, String jobKeptPath) throws Exception {
        File targetFile = createTargetFile(instance, jobKeptPath);

        // from server in internal environment
        try {
            if (Environment.isInternal()) {
                saveLogviewFromServer(instance, targetFile);
                return targetFile.getAbsolutePath();
            }
        } catch (Exception e) {
            // Any failure from the server download is only logged, so control always falls through
            // to the REST-based model for internal users too. write opens with TRUNCATE_EXISTING,
            // so a partially downloaded file is overwritten.
            StudioManager.getInstance().getStudioLogger().warn(InstanceTransfer.class, "save logview by server failed", e);
        }

        // otherwise build the model from the REST API
        FileSystemInstanceModel fileSystemInstanceModel = new FileSystemInstanceModelBuilder(instance).build();
        write(fileSystemInstanceModel, targetFile.getAbsolutePath());

        return targetFile.getAbsolutePath();
    }

    /**
     * The result is jobKeptPath/<project>/<instanceId>.logview. If the project path exists but is
     * a plain file, the method fails; if it is missing, it is created.
     */
    private static File createTargetFile(InstanceEx instance, String jobKeptPath) {
        File projectDir = new File(jobKeptPath, instance.getProject());
        if (projectDir.exists()) {
            if (!projectDir.isDirectory()) {
                throw new IllegalArgumentException("Project kept director is invalid.");
            }
        } else {
            projectDir.mkdirs();
        }

        String targetPath = new File(projectDir, instance.getId()).getAbsolutePath() + LOGVIEW_SUFFIX;
        File targetFile = new File(targetPath);
        // Stale output is removed up front, so an earlier save of the same instance never leaks
        // into this one.
        if (targetFile.exists()) {
            targetFile.delete();
        }
        return targetFile;
    }

    /**
     * Reads the h, p, i and token query parameters from the instance's logview URL and passes them
     * to the download endpoint. A missing parameter becomes null, and String.format writes it as
     * the text "null".
     */
    private static void saveLogviewFromServer(InstanceEx instance, File targetFile) throws Exception {
        String logviewUrl = instance.genLogViewUrl();
        Map<String, List<String>> parmas = URIUtil.getQueryParams(logviewUrl);
        // A URL with no query parameters at all cannot identify the instance, so the method stops
        // here; save then falls back to the REST model.
        if (parmas == null || parmas.size() == 0) {
            throw new StudioOdpsException("save logview from server failed, invalid logview url.");
        }
        String endpoint = CollectionsUtil.isNotEmpty(parmas.get("h")) ? parmas.get("h").get(0) : null;
        String projectName = CollectionsUtil.isNotEmpty(parmas.get("p")) ? parmas.get("p").get(0) : null;
        String instanceId = CollectionsUtil.isNotEmpty(parmas.get("i")) ? parmas.get("i").get(0) : null;
        String token = CollectionsUtil.isNotEmpty(parmas.get("token")) ? parmas.get("token").get(0) : null;

        CLIENT_FACADE.access(String.format("https://logview.corp.example/getOfflineLogviewFile?h=%s&p=%s&i=%s&token=%s",
                        endpoint, projectName, instanceId, token),
                HttpMethod.GET, response -> {
                    int statusCode = response.getStatusLine().getStatusCode();
                    // Any status other than 200 throws inside the response handler, before the
                    // target file is opened.
                    if (statusCode != 200) {
                        throw new Exception(String.format("get logview offline file from server failed, status code: %d", statusCode));
                    }
                    HttpEntity httpEntity = response.getEntity();
                    OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
                    IOUtils.copyLarge(httpEntity.getContent(), outputStream);
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (Exception e) {
                    }
                    return null;
                });
    }

    /**
     * Collects the instance's data one REST call at a time into a single FileSystemInstanceModel.
     * The task name and resource path are each looked up once and then cached in fields.
     */
    public static class FileSystemInstanceModelBuilder {
        private InstanceEx instance;
        private RestClient restClient;
        private FileSystemInstanceModel fileSystemInstanceModel = new FileSystemInstanceModel();

        private String source;
        private String taskName;

        public FileSystemInstanceModelBuilder(InstanceEx instance) {
            if (!(instance instanceof SdkInstance)) {
                throw new IllegalArgumentException("instance should be sdk instance.");
            }
            SdkInstance sdkInstance = (SdkInstance) instance;
            Instance ins = sdkInstance.getInstance();
            if (ins == null) {
                throw new IllegalArgumentException("instance is null.");
            }

            this.instance = instance;
            this.restClient = ins.getOdps().getRestClient();
        }

        /**
         * Each step fills one model field. setTaskDetailJson2 is the first step to need the task
         * name, and setProgress reuses the cached value. Calling build twice repeats every request
         * and overwrites the same model object.
         */
        public FileSystemInstanceModel build() throws Exception {
            setLogviewUrl();
            setBasiInfo();
            setQueueInfo();
            setSourceXml();
            setTaskStatus();
            setTaskDetailJson2();
            setResult();
            setProgress();

            return fileSystemInstanceModel;
        }


        private void setLogviewUrl() throws Exception {
            fileSystemInstanceModel.setLogviewUrl(parseLogviewUrl(instance.genLogViewUrl()));
        }

        /**
         * A plain GET on the instance resource. The body becomes status and three response headers
         * become the timing and owner fields. now is the local clock in epoch milliseconds,
         * written as a decimal string.
         */
        private void setBasiInfo() throws Exception {
            Response resp = getRestClient().request(buildResource(), "GET", null, null,null);
            fileSystemInstanceModel.setStatus(new String(resp.getBody(), StandardCharsets.UTF_8));
            fileSystemInstanceModel.setStartTime((String) resp.getHeaders().get("x-odps-start-time"));
            fileSystemInstanceModel.setEndTime((String) resp.getHeaders().get("x-odps-end-time"));
            fileSystemInstanceModel.setOwner((String) resp.getHeaders().get("x-odps-owner"));
            fileSystemInstanceModel.setNow(Long.toString(System.currentTimeMillis()));
        }

        /**
         * Sends the same resource GET with a cached parameter that has no value. The body is
         * stored as the queue info and the response Content-Type as queueType.
         */
        private void setQueueInfo() throws Exception {
            Map<String, String> params = new HashMap<String, String>();
            params.put("cached", null);
            Response resp = getRestClient().request(buildResource(), "GET", params, null,null);
            fileSystemInstanceModel.setQueueInfo(new String(resp.getBody(), StandardCharsets.UTF_8));
            fileSystemInstanceModel.setQueueType(resp.getHeader("Content-Type"));
        }

        private void setSourceXml() throws Exception {
            fileSystemInstanceModel.setSource(instance.getSourceXml());
        }

        private void setTaskStatus() throws Exception {
            HashMap<String, String> params = new HashMap<>();
            params.put("taskstatus", null);
            Response response = getRestClient().request(buildResource(), "GET", params, null,null);
            fileSystemInstanceModel.setTasksSatus(new String(response.getBody(), StandardCharsets.UTF_8));
        }

        private void setTaskDetailJson2() throws Exception {
            fileSystemInstanceModel.setDetail(instance.getTaskDetailJson2(getTaskName()));
        }

        /**
         * Stores a fixed XML string that names one SQL task with an empty text result; no server
         * call is made for this field.
         */
        private void setResult() throws Exception {
            fileSystemInstanceModel.setResult("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<Instance><Tasks><Task Type=\"SQL\"><Name>some_name</Name><Result Format=\"text\"></Result></Task></Tasks></Instance>");
        }

        /**
         * Both the instanceprogress and taskname parameters carry the task name.
         */
        private void setProgress() throws Exception {
            HashMap<String, String> params = new HashMap<>();
            params.put("instanceprogress", getTaskName());
            params.put("taskname", getTaskName());
            Response response = getRestClient().request(buildResource(), "GET", params, null, null);
            fileSystemInstanceModel.setProgress(new String(response.getBody(), StandardCharsets.UTF_8));
        }

        /**
         * Only a non-blank name is cached. A blank name from the instance throws
         * IllegalArgumentException, which ends build.
         */
        private String getTaskName() throws Exception {
            if (StringUtil.isNotBlank(taskName)) {
                return taskName;
            }
            taskName = instance.getTaskName();
            if (StringUtil.isBlank(taskName)) {
                throw new IllegalArgumentException("task name is empty");
            }
            return taskName;
        }

        /**
         * Caches the instance resource path built from project and id, so every request in one
         * build targets the same resource.
         */
        private String buildResource() {
            if (StringUtil.isNotBlank(source)) {
                return source;
            }
            source = ResourceBuilder.buildInstanceResource(instance.getProject(), instance.getId());
            return source;
        }

        private RestClient getRestClient() {
            return restClient;
        }

        /**
         * Keeps only the query part with a leading question mark. For example, a URL whose query
         * is h=a&p=b gives ?h=a&p=b; a URL with no query gives ?null.
         */
        private String parseLogviewUrl(String logviewUrl) throws MalformedURLException {
            URL url = new URL(logviewUrl);
            return "?" + url.getQuery();
        }
    }

    /**
     * Gson shape of a saved file. The SerializedName keys repeat the REST query parameter or
     * header that each value came from, so files stay readable only while these names stay fixed.
     */
    public static class FileSystemInstanceModel {
        @SerializedName("url")
        private String logviewUrl;

        private String status;

        @SerializedName("x-odps-start-time")
        private String startTime;
        @SerializedName("x-odps-end-time")
        private String endTime;
        @SerializedName("x-odps-owner")
        private String owner;

        /**
         * Body of the instance GET sent with the cached parameter.
         */
        @SerializedName("cached")
        private String queueInfo;
        private String now;

        /**
         * Content-Type
         */
        @SerializedName("content-type")
        private String queueType;

        private String source;

        /**
         * Raw body of the taskstatus request.
         */
        @SerializedName("taskstatus")
        private String tasksSatus;

        private String detail;

        private String result;

        private String progress;

        public String getLogviewUrl() {
            return logviewUrl;
        }

        public void setLogviewUrl(String logviewUrl) {
            this.logviewUrl = logviewUrl;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public String getOwner() {
            return owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        public String getQueueInfo() {
            return queueInfo;
        }

        public void setQueueInfo(String queueInfo) {
            this.queueInfo = queueInfo;
        }

        public String getNow() {
            return now;
        }

        public void setNow(String now) {
            this.now = now;
        }

        public String getQueueType() {
            return queueType;
        }

        public void setQueueType(String queueType) {
            this.queueType = queueType;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getTasksSatus() {
            return tasksSatus;
        }

        public void setTasksSatus(String tasksSatus) {
            this.tasksSatus = tasksSatus;
        }

        public String getDetail() {
            return detail;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public String getProgress() {
            return progress;
        }

        public void setProgress(String progress) {
            this.progress = progress;
        }
    }

    /**
     * Gson returns null for an empty file. A file with neither url nor status is also rejected, so
     * JSON in another shape is not taken for a saved instance.
     */
    public static FileSystemInstanceModel readFileSystemInstanceModel(String targetPath) throws Exception {
        verifyPath(targetPath);
        FileSystemInstanceModel fileSystemInstanceModel;
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(targetPath), "UTF-8")) {
            fileSystemInstanceModel = GSON.fromJson(reader, FileSystemInstanceModel.class);
        }
        if (fileSystemInstanceModel == null
                || (fileSystemInstanceModel.getLogviewUrl() == null && fileSystemInstanceModel.getStatus() == null)) {
            throw new StudioOdpsException(
                    StudioBundle.msg("jobExplorerView.info.openLogview.invalid.logviewFile", targetPath));
        }
        return fileSystemInstanceModel;
    }

    /**
     * Accepts only JSON that contains a version value. A file from the REST builder has no such
     * key, so it fails here and must be read with readFileSystemInstanceModel instead.
     */
    public static OfflineLogviewModel readOfflineLogviewModel(String targetPath) throws Exception {
        verifyPath(targetPath);
        OfflineLogviewModel offlineLogviewModel;
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(targetPath), "UTF-8")) {
            offlineLogviewModel = GSON.fromJson(reader, OfflineLogviewModel.class);
        }
        if (offlineLogviewModel == null || offlineLogviewModel.getVersion() == null) {
            throw new Exception(StudioBundle.msg("jobExplorerView.info.openLogview.invalid.newlogviewFile", targetPath));
        }
        return offlineLogviewModel;
    }

    /**
     * CREATE together with TRUNCATE_EXISTING makes a new file or replaces the whole content of an
     * existing one, so no leftover bytes from a longer earlier file remain.
     */
    public static void write(FileSystemInstanceModel fileSystemInstanceModel, String targetPath) throws Exception {
        if (fileSystemInstanceModel == null) {
            throw new IllegalArgumentException("can't save empty local instance. ");
        }

        String instanceStr = GSON.toJson(fileSystemInstanceModel);
        Files.write(new File(targetPath).toPath(),
                instanceStr.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.CREATE);
    }

    /**
     * A blank path throws IllegalArgumentException. A missing path or a directory throws
     * StudioOdpsException with its own message, so callers can tell the two cases apart.
     */
    private static void verifyPath(String filePth) throws StudioOdpsException {
        if(StringUtil.isBlank(filePth)){
            throw new IllegalArgumentException(StudioBundle.msg("jobExplorerView.info.openLogview.emptyPath"));
        }

        File file = new File(filePth);
        if(!file.exists()){
            throw new StudioOdpsException(StudioBundle.msg("jobExplorerView.info.openLogview.invalidPath", filePth));
        }
        if(!file.isFile()){
            throw new StudioOdpsException(StudioBundle.msg("jobExplorerView.info.openLogview.invalid.fileType", filePth));
        }
    }
}
