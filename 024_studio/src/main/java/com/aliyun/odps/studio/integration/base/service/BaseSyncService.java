/*
 * Wraps a remote project API covering several operations. It lists projects, creates, lists and
 * deletes folders, checks and takes file locks, and creates, reads, updates and deletes nodes,
 * each under a project and a SyncType section. Each method builds a URL from the project name, the
 * section's identifyName and, for node calls, NodeType.getNodePath, then passes it to
 * clientFacade. clientFacade signs the request with the bound account's access key.
 * BaseSyncResponseHandler then turns the reply into the requested type or throws. Instances come
 * only from getInstance and share one static HttpClient.
 */
package com.aliyun.odps.studio.integration.base.service;

import com.alibaba.acp.result.ResultModel;
import com.alibaba.acp.util.GsonUtils;
import com.alibaba.dap.cloudopenapi.CloudOpenAPIRequestSignature;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.account.OdpsAccess;
import com.aliyun.odps.studio.account.OdpsAkAccount;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.StudioLogger;
import com.aliyun.odps.studio.integration.base.BaseSyncException;
import com.aliyun.odps.studio.integration.base.entity.BaseChildFolder;
import com.aliyun.odps.studio.integration.base.entity.BaseFolderEntity;
import com.aliyun.odps.studio.integration.base.entity.BaseNodeEntity;
import com.aliyun.odps.studio.integration.base.entity.BaseProjectEntity;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.ChildFile;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.httpclient.HttpAccessException;
import com.aliyun.odps.studio.integration.httpclient.HttpClientFacade;
import com.aliyun.odps.studio.integration.httpclient.HttpClientUtils;
import com.aliyun.odps.studio.integration.httpclient.HttpMethod;
import com.aliyun.odps.studio.integration.httpclient.ResponseHandler;
import com.google.gson.JsonElement;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Client for the project, folder and node API. Every request is signed with the access key of the
 * account passed to getInstance that returned this service.
 */
public class BaseSyncService {

    /**
     * Set once by getInstance. Its access key signs every request, and getBaseProjects hands it to
     * each BaseSyncProject it builds.
     */
    private OdpsAkAccount baseAccount;

    /**
     * 场景编码：500033；自己锁定自己
     */
    private static final String SELF_LOCKED_CODE = "500033";

    /**
     * 文件被删除
     */
    public static final String FOLDER_DELETED_CODE = "132";

    public static final String PROJECT_NOT_FOUND_CODE = "1201111006";

    public static final String FOLDER_ALREADY_EXIT_CODE = "1201111046";

    /**
     * 节点删除类型：普通删除
     */
    private static final String NODE_NORMAL_DELETE_TYPE = "0";

    /**
     * 返回码为0且返回message为success时无异常
     */
    private static final String SUCCESS_RESPONSE = "success";

    /**
     * 创建文件夹：文件夹路径。
     */
    private static final String FOLDER_PATH = "folderPath";

    /**
     * 创建文件夹：文件夹名称
     */
    private static final String FOLDER_NAME = "folderName";

    /**
     * 节点文件夹路径
     */
    private static final String FILE_FOLDER_PATH = "fileFolderPath";

    private static final String FILE_NAME = "fileName";

    private static final String FILE_TYPE = "fileType";

    private static final String CONTENT = "content";

    /**
     * 使用类型
     */
    private static final String USE_TYPE = "useType";

    /**
     * 节点删除类型
     */
    private static final String DELETE_TYPE = "deleteType";

    /**
     * The instance initializer reads SHARED_HTTP_CLIENT. Static fields are set before any instance
     * exists, so the client is already created here even though it is declared below.
     */
    private HttpClientFacade clientFacade = new SignedHttpClientFacade(SHARED_HTTP_CLIENT);

    /**
     * One client serves all instances; only the signing wrapper differs per service.
     */
    private static final HttpClient SHARED_HTTP_CLIENT = HttpClientUtils.createHttpClient();

    /**
     * 获取日志实例
     */
    private static final StudioLogger logger = StudioManager.getInstance().getStudioLogger();

    /**
     * Private, so every instance gets its account through getInstance.
     */
    private BaseSyncService() {
    }

    /**
     * Each call returns a service bound to the given account, so concurrent callers with
     * different accounts sign their requests with their own account.
     */
    public static BaseSyncService getInstance(OdpsAkAccount baseAccount) {
        // Rejecting null here lets the signing code dereference baseAccount without a check.
        if (baseAccount == null) {
            throw new IllegalArgumentException("Ak account can't be null.");
        }
        BaseSyncService service = new BaseSyncService();
        service.baseAccount = baseAccount;
        return service;
    }

    /**
     * 获取当前用户下的项目列表
     */
    public List<BaseSyncProject> getBaseProjects() throws Exception {
        String requestUrl = "https://cloudapi.example/v1.0/ide/project/list";
        List<BaseSyncProject> baseProjectTmpList = new ArrayList<>();

        // The handler decodes returnValue as a raw ArrayList. Each element is then turned back
        // into a JSON tree and decoded again as BaseProjectEntity.
        List<Object> rawList = this.clientFacade.access(requestUrl, HttpMethod.GET,
            new BaseSyncResponseHandler(ArrayList.class));
        // An empty or absent list gives an empty result, never null.
        if (CollectionsUtil.isNotEmpty(rawList)) {
            for (Object projectObj : rawList) {
                BaseSyncProject baseProject = new BaseSyncProject(baseAccount, this);
                // getAsJsonObject throws IllegalStateException if an element is not a JSON object.
                JsonElement jsonObject = GsonUtils.longDateGson.toJsonTree(projectObj).getAsJsonObject();
                BaseProjectEntity projectEntity = GsonUtils.longDateGson.fromJson(jsonObject, BaseProjectEntity.class);
                // The names shift here: the entity's projectId becomes appId, its
                // projectIdentifier becomes projectId, and its projectName becomes displayName.
                baseProject.setAppId(projectEntity.getProjectId());
                baseProject.setProjectId(projectEntity.getProjectIdentifier());
                baseProject.setDisplayName(projectEntity.getProjectName());
                baseProjectTmpList.add(baseProject);
            }
        }
        return baseProjectTmpList;

    }

    /**
     * 创建文件夹
     */
    public BaseChildFolder createFolder(@NotNull String projectName, String folderPath, String folderName,
        SyncType syncType) throws Exception {

        String urlString = "https://cloudapi.example/v1.0/ide/project/" + projectName + "/" + syncType.getIdentifyName()
            + "/folder";

        // A blank folder path falls back to the section's folder name; for WORK_FLOW that is 工作流.
        if (StringUtil.isBlank(folderPath)) {
            folderPath = syncType.getFolderName();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(FOLDER_PATH, folderPath);
        jsonObject.put(FOLDER_NAME, folderName);
        // The body is sent as JSON in a POST, and the created folder is decoded from returnValue.
        BaseChildFolder folder = clientFacade.access(urlString, HttpMethod.POST,
            new StringEntity(jsonObject.toString(), ContentType.APPLICATION_JSON), new BaseSyncResponseHandler(BaseChildFolder.class));
        // The section is copied from the argument onto the result. A null result passes through
        // unchanged.
        if (folder != null) {
            folder.setSyncType(syncType);
        }
        return folder;
    }

    /**
     * 删除文件夹
     */
    public void deleteFolder(@NotNull String projectName, String folderPath, String folderName, SyncType syncType)
        throws Exception {
        if (StringUtil.isBlank(folderPath)) {
            folderPath = syncType.getFolderName();
        }
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(FOLDER_PATH, folderPath));
        params.add(new BasicNameValuePair(FOLDER_NAME, folderName));

        // Query values are URL-encoded as UTF-8, so names with spaces or Chinese characters keep
        // their form in the query string.
        String paramStr = URLEncodedUtils.format(params, "UTF-8");

        String urlString = "https://cloudapi.example/v1.0/ide/project/" + projectName + "/" + syncType.getIdentifyName()
            + "/folder?" + paramStr;
        // With Void.class the handler returns null after checking the reply, so a failure shows
        // only as an exception.
        clientFacade.access(urlString, HttpMethod.DELETE, new BaseSyncResponseHandler(Void.class));

    }

    /**
     * 获取文件夹对象列表
     */
    public BaseFolderEntity listTargetFolders(@NotNull String projectName, String folderPath, SyncType syncType)
        throws Exception {
        if (StringUtil.isBlank(folderPath)) {
            folderPath = syncType.getFolderName();
        }

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(FOLDER_PATH, folderPath));
        String paramStr = URLEncodedUtils.format(params, "UTF-8");

        String requestUrl = "https://cloudapi.example/v1.0/ide/project/" + projectName + "/"
            + syncType.getIdentifyName() + "/object/list?" + paramStr;

        // Lists the objects under one folder path of the section. A blank path lists the section's
        // own folder.
        BaseFolderEntity baseFolderEntity = clientFacade.access(requestUrl, HttpMethod.GET,
            new BaseSyncResponseHandler(BaseFolderEntity.class));
        if (baseFolderEntity != null) {
            baseFolderEntity.setSyncType(syncType);
        }

        return baseFolderEntity;

    }

    /**
     * 查看文件是否被锁定（锁定状态为1）
     */
    public boolean isFileLocked(@NotNull String projectName, @NotNull String folderPath, @NotNull String fileName,
        @NotNull SyncType syncType) throws Exception {

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(FILE_FOLDER_PATH, folderPath));
        params.add(new BasicNameValuePair(FILE_NAME, fileName));
        String paramStr = URLEncodedUtils.format(params, "UTF-8");

        String requestUrl = "https://cloudapi.example/v1.0/ide/project/" + projectName + "/"
            + syncType.getIdentifyName() + "/object/lockStatus?" + paramStr;

        ChildFile resultFile = clientFacade.access(requestUrl, HttpMethod.GET, new BaseSyncResponseHandler(ChildFile.class));
        // A lock status of 1 means locked; any other value gives false.
        return resultFile.getFileLockStatus() == 1;

    }

    /**
     * 给文件加锁
     */
    public void acquireFileLock(@NotNull String projectName, @NotNull String folderPath, @NotNull String fileName,
        SyncType syncType) throws Exception {

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(FILE_FOLDER_PATH, folderPath));
        params.add(new BasicNameValuePair(FILE_NAME, fileName));
        String paramStr = URLEncodedUtils.format(params, "UTF-8");

        String requestUrl = "https://cloudapi.example/v1.0/ide/project/" + projectName + "/"
            + syncType.getIdentifyName() + "/object/lock?" + paramStr;
        try {
            // Taking a lock is a GET. A reply carrying the self-lock return code counts as
            // success, so a lock already held by the caller does not raise an error.
            clientFacade.access(requestUrl, HttpMethod.GET, new BaseSyncResponseHandler(Void.class));
        } catch (BaseSyncException e) {
            // A refused request comes as a BaseSyncException holding the answer (its return code).
            if (SELF_LOCKED_CODE.equals(e.getResultModel().getReturnCode())) {
                // 500033状态码，自己锁定自己不算异常
                return;
            } else {
                // Any other refusal reaches the caller, as does every error that is not a
                // BaseSyncException.
                throw e;
            }
        }

    }

    /**
     * 创建节点
     */
    public ChildFile createNode(@NotNull String projectName, @NotNull String fileFolderPath,
        @NotNull String fileName, String content, SyncType syncType, NodeType nodeType) throws Exception {

        // The path segment comes from the node kind: JAR posts to .../object/resource and ODPSQL
        // to .../object/node. A null nodeType still yields "node" here but then throws
        // NullPointerException at getId below.
        String urlString = "https://cloudapi.example/v1.0/ide/project/" + projectName + "/"
            + syncType.getIdentifyName() + "/object/" + NodeType.getNodePath(nodeType);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(FILE_FOLDER_PATH, fileFolderPath);
        jsonObject.put(FILE_NAME, fileName);
        // fileType carries the numeric id, for example 221 for PYODPS.
        jsonObject.put(FILE_TYPE, nodeType.getId());
        jsonObject.put(CONTENT, content);

        ChildFile file = clientFacade.access(urlString, HttpMethod.POST,
                new StringEntity(jsonObject.toString(), ContentType.APPLICATION_JSON), new BaseSyncResponseHandler(ChildFile.class));

        if (file != null) {
            file.setSyncType(syncType);
        }
        return file;

    }



    /**
     * 更新节点内容
     */
    public void updateNode(@NotNull String projectName, @NotNull String fileFolderPath, @NotNull String fileName,
        SyncType syncType, NodeType nodeType, @NotNull String content) throws Exception {

        // Uses the same URL as createNode but sends a PUT without fileType. Here a null nodeType
        // simply maps to the node path.
        String urlString = "https://cloudapi.example/v1.0/ide/project/" + projectName + "/"
            + syncType.getIdentifyName() + "/object/" + NodeType.getNodePath(nodeType);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(FILE_FOLDER_PATH, fileFolderPath);
        jsonObject.put(FILE_NAME, fileName);
        jsonObject.put(CONTENT, content);
        // useType is sent as 0 on every update.
        jsonObject.put(USE_TYPE, 0);
        clientFacade.access(urlString, HttpMethod.PUT,
                new StringEntity(jsonObject.toString(), ContentType.APPLICATION_JSON), new BaseSyncResponseHandler(Void.class));
    }

    /**
     * 普通删除节点
     */
    public void deleteNode(@NotNull String projectName, @NotNull String fileFolderPath, @NotNull String fileName,
        @NotNull SyncType syncType, NodeType nodeType) throws Exception {

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(FILE_FOLDER_PATH, fileFolderPath));
        params.add(new BasicNameValuePair(FILE_NAME, fileName));
        // deleteType "0" selects the normal delete kind.
        params.add(new BasicNameValuePair(DELETE_TYPE, NODE_NORMAL_DELETE_TYPE));

        String paramStr = URLEncodedUtils.format(params, "UTF-8");

        // The node path and the encoded query both go into one DELETE URL.
        String urlString = "https://cloudapi.example/v1.0/ide/project/" + projectName + "/"
            + syncType.getIdentifyName() + "/object/" + NodeType.getNodePath(nodeType) + "?" + paramStr;
        clientFacade.access(urlString, HttpMethod.DELETE, new BaseSyncResponseHandler(Void.class));
    }

    /**
     * 获取节点内容
     */
    public BaseNodeEntity getNodeDetail(@NotNull String projectName, @NotNull String fileFolderPath,
        @NotNull String fileName, @NotNull SyncType syncType, NodeType nodeType) throws Exception {

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(FILE_FOLDER_PATH, fileFolderPath));
        params.add(new BasicNameValuePair(FILE_NAME, fileName));
        String paramStr = URLEncodedUtils.format(params, "UTF-8");

        // Same path as create, update and delete; only the GET method sets this call apart.
        String requestUrl = "https://cloudapi.example/v1.0/ide/project/" + projectName + "/"
            + syncType.getIdentifyName() + "/object/" + NodeType.getNodePath(nodeType) + "?" + paramStr;

        BaseNodeEntity baseNodeEntity = this.clientFacade.access(requestUrl, HttpMethod.GET,
            new BaseSyncResponseHandler(BaseNodeEntity.class));
        if (baseNodeEntity != null) {
            baseNodeEntity.setSyncType(syncType);
        }
        return baseNodeEntity;

    }


    /**
     * 同步类型
     */
    public enum SyncType {

        /**
         * Each constant holds a folder name (the first argument), an identifier used in URLs, a
         * name used when saved, and an icon. For example, TEMP_QUERY sends adhocquery in URLs and
         * saves as temporary_query.
         */
        BUSINESS_PROCESS("业务流程", "bizroot", "business_process", StudioManager.icons().BUSINESS_PROCESS()), WORK_FLOW(
            "工作流", "workflow", "workflow", StudioManager.icons().WORK_FLOW()), TEMP_QUERY("临时查询", "adhocquery",
                "temporary_query", StudioManager.icons().TEMP_QUERY()), MANUAL_TASKS("手动任务", "manualtask",
                    "manualtask", StudioManager.icons().MANUALLY_WORK_FLOW());

        /**
         * 目录名
         */
        String folderName;

        /**
         * 唯一标识
         */
        String identifyName;

        /**
         * 保存名称
         */
        String savedName;

        /**
         * 对应icon
         */
        Icon icon;

        /**
         * The first argument is stored as folderName. The folder methods also use it as the
         * fallback folder path.
         */
        SyncType(String name, String identifyName, String savedName, Icon icon) {
            this.folderName = name;
            this.identifyName = identifyName;
            this.savedName = savedName;
            this.icon = icon;
        }

        public String getIdentifyName() {
            return identifyName;
        }

        /**
         * These setters change the shared constant, so a new value is seen by every later use of
         * that constant in the process.
         */
        public void setIdentifyName(String identifyName) {
            this.identifyName = identifyName;
        }

        public String getFolderName() {
            return folderName;
        }

        public void setFolderName(String folderName) {
            this.folderName = folderName;
        }

        public String getSavedName() {
            return savedName;
        }

        public void setSavedName(String savedName) {
            this.savedName = savedName;
        }

        /**
         * Matches savedName exactly. An unknown or null name falls back to WORK_FLOW instead of
         * failing.
         */
        public static SyncType asSyncType(String savedName) {
            for (SyncType syncType : SyncType.values()) {
                if (syncType.getSavedName().equals(savedName)) {
                    return syncType;
                }
            }
            return WORK_FLOW;
        }

        public Icon getIcon() {
            return icon;
        }
    }

    /**
     * 利用encodedSignature和CloudOpenAPI后台鉴权
     */
    class SignedHttpClientFacade extends HttpClientFacade {

        public SignedHttpClientFacade(HttpClient httpClient) {
            super(httpClient);
        }

        /**
         * Hooks request creation in the parent so every URL built above is signed before it is
         * sent. Only HttpRequestBase requests get a signature; others are returned unsigned.
         */
        @Override
        protected HttpUriRequest creatHttpRequest(String uri, HttpMethod method) {
            HttpUriRequest request = super.creatHttpRequest(uri, method);
            if (request instanceof HttpRequestBase) {
                try {
                    // Casts the account's access to AccessKeyAccess. An account with another
                    // access kind throws ClassCastException, which is caught and rethrown as
                    // HttpAccessException, as is any signing failure.
                    CloudOpenAPIRequestSignature.genAndConfigSignature((HttpRequestBase)request,
                        ((OdpsAccess.AccessKeyAccess)baseAccount.getAccess()).getAccessId(),
                        ((OdpsAccess.AccessKeyAccess)baseAccount.getAccess()).getAccessSecret());
                } catch (Exception e) {
                    throw new HttpAccessException("signed request failed, " + e.getMessage());
                }
            }
            return request;
        }
    }

    /**
     * resultClazz chooses what returnValue is decoded into; Void.class means no value is returned.
     */
    class BaseSyncResponseHandler<T> implements ResponseHandler<T> {

        private Class<T> resultClazz;

        public BaseSyncResponseHandler(Class<T> resultClazz) {
            this.resultClazz = resultClazz;
        }

        @Override
        public T handle(HttpResponse response) throws Exception {
            int status = response.getStatusLine().getStatusCode();
            // Any status other than 200, including other 2xx codes, throws HttpAccessException
            // carrying the status before the body is read.
            if (status != 200) {
                logger.warn(BaseSyncService.class, "request failed, response code is " + status);
                throw new HttpAccessException(status, "response status code[" + status + "] ");
            }

            HttpEntity entity = response.getEntity();
            ContentType contentType = ContentType.get(entity);

            // Without a Content-Type header the body is read as UTF-8; otherwise the header's
            // charset is used.
            Charset charset = contentType == null ? StandardCharsets.UTF_8 : contentType.getCharset();
            String resultStr = EntityUtils.toString(entity, charset);

            // The check is a plain substring test, not a parse. A body without the text returnCode
            // is treated as a malformed reply and raises IllegalArgumentException with a localized
            // message.
            if (resultStr != null && resultStr.contains("returnCode")) {
                // 解析ResultModel
                ResultModel resultModel = GsonUtils.longDateGson.fromJson(resultStr, ResultModel.class);
                // Success needs both returnCode "0" and returnMessage equal to success in any
                // case. For example, code 0 with message "failed" still throws BaseSyncException,
                // which keeps the raw body and the parsed model.
                if (!resultModel.getReturnCode().equals("0")) {
                    logger.warn(BaseSyncService.class, "get result failed: " + resultStr);
                    throw new BaseSyncException(resultStr, resultModel);
                }

                if (!resultModel.getReturnMessage().toLowerCase().equals(SUCCESS_RESPONSE)) {
                    logger.warn(BaseSyncService.class, "get result failed: " + resultStr);
                    // 返回异常信息
                    throw new BaseSyncException(resultStr, resultModel);
                }

                // 无异常情况下
                if (resultClazz != Void.class) {
                    // returnValue is passed through a JSON tree so it can be decoded as
                    // resultClazz.
                    JsonElement jsonElement = GsonUtils.longDateGson.toJsonTree(resultModel.getReturnValue());
                    return GsonUtils.longDateGson.fromJson(jsonElement, resultClazz);
                }
                return null;
            } else {
                logger.warn(BaseSyncService.class, resultStr);
                throw new IllegalArgumentException(
                    StudioBundle.msg("odps.integrate.d2.sync.client.error"));
            }

        }

    }


}
