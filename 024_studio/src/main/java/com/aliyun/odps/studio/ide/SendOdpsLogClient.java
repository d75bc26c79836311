/*
 * Uploads telemetry to an ODPS project's logs resource as one signed PUT. The entry points turn a
 * StatisticsEvent or a UsageBO into bytes and pass them to sendOdpsLog(byte[], ...). That method
 * calls requestWithNoRetry, which adds length and MD5 headers. buildRequest then supplies the URL,
 * Date, User-Agent and a signature from the project's endpoint and access keys, and
 * DefaultTransport sends the request once. The send methods return false rather than throw.
 */
package com.aliyun.odps.studio.ide;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.account.AliyunRequestSigner;
import com.aliyun.odps.commons.transport.DefaultTransport;
import com.aliyun.odps.commons.transport.Request;
import com.aliyun.odps.commons.transport.Response;
import com.aliyun.odps.commons.util.DateUtils;
import com.aliyun.odps.commons.util.IOUtils;
import com.aliyun.odps.rest.ResourceBuilder;
import com.aliyun.odps.rest.RestClient;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.UsageBO;
import com.aliyun.odps.studio.component.util.AESUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class SendOdpsLogClient {

    private static final String STUDIO_USER_AGENT = "Intellij Studio";
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * A null event returns false without logging. Otherwise the event's Gson JSON in UTF-8 becomes
     * the body.
     */
    public static boolean sendOdpsLog(StatisticsEvent event, StudioOdpsProject studioOdpsProject) {
        if (event == null) {
            return false;
        }
        return sendOdpsLog(GSON.toJson(event).getBytes(StandardCharsets.UTF_8), studioOdpsProject);
    }

    /**
     * Builds the UsageBO JSON, AES-encrypts it when aesKey is not blank, gzips it, and
     * Base64-encodes the result under studio_module_usage, with encryptedAESKey placed unchanged
     * under key. The wrapper object itself is sent as plain JSON.
     */
    public static boolean sendUsageByOdpsLog(UsageBO usageBO, StudioOdpsProject studioOdpsProject, String aesKey, String encryptedAESKey) {
        try {
            byte[] usageByte = GSON.toJson(usageBO).getBytes(StandardCharsets.UTF_8);
            if (StringUtil.isNotBlank(aesKey)) {
                usageByte = AESUtil.encryptByAES(usageByte, aesKey);
            }
            String usageData = Base64.encodeBase64String(MyHttpClient.gzip(usageByte));
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("key", encryptedAESKey);
            jsonObject.addProperty("studio_module_usage", usageData);

            byte[] jsonByte = GSON.toJson(jsonObject).getBytes(StandardCharsets.UTF_8);
            return sendOdpsLog(jsonByte, studioOdpsProject);
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().warn(SendOdpsLogClient.class, "send usage by odps log failed by odps project: " + studioOdpsProject.getProjectName(), e);
        }
        return false;
    }

    /**
     * Returns false without sending for empty data or for a missing project, access or project
     * name. Otherwise it returns true only when the response is OK. Any Throwable is logged and
     * turned into false.
     */
    public static boolean sendOdpsLog(byte[] data, StudioOdpsProject studioOdpsProject) {
        try {
            if (null == data || data.length == 0 || null == studioOdpsProject || null == studioOdpsProject.getProjectAccess()) {
                return false;
            }
            if (studioOdpsProject.getProjectName() == null) {
                return false;
            }
            String resource = ResourceBuilder.buildProjectResource(studioOdpsProject.getProjectName());
            resource += "/logs";
            ByteArrayInputStream body = new ByteArrayInputStream(data);
            StudioManager.getInstance().getStudioLogger().info(SendOdpsLogClient.class,
                    StudioBundle.msg("user.statistic.external.send.start", studioOdpsProject.getProjectName()));
            // No params or headers are passed, so buildRequest adds only curr_project, and the
            // length and MD5 headers come from requestWithNoRetry.
            Response response = requestWithNoRetry(resource, "PUT", studioOdpsProject, null, null, body, data.length);
            return response.isOK();
        } catch (Throwable e) {
            StudioManager.getInstance().getStudioLogger().warn(SendOdpsLogClient.class,
                    StudioBundle.msg("user.statistic.external.send.failed", studioOdpsProject.getProjectName()), e);
            return false;
        }
    }

    /**
     * Both caller maps may be modified: headers gains Content-Length and Content-MD5, and
     * buildRequest may add curr_project to params. A Content-MD5 the caller supplies is kept.
     * SSLHandshakeException is a subclass of IOException, so it is caught first and rethrown
     * unchecked; other I/O failures become OdpsException.
     */
    public static Response requestWithNoRetry(String resource, String method, StudioOdpsProject odpsProject, Map<String, String> params,
                                              Map<String, String> headers, InputStream body, long bodyLen)
            throws OdpsException {
        Response resp = null;
        if (headers == null) {
            headers = new HashMap<>();
        }

        try {
            if (body != null) {
                headers.put("Content-Length", String.valueOf(bodyLen));
                if (!headers.containsKey("Content-MD5") && bodyLen > 0L) {
                    // DigestUtils.md5 reads the body to its end, which is why resetInputStream
                    // follows before the same stream is attached to the request.
                    String contentMd5 = Hex.encodeHexString(DigestUtils.md5(body));
                    IOUtils.resetInputStream(body);
                    headers.put("Content-MD5", contentMd5);
                }
            }

            Request req = buildRequest(resource, method, params, headers, odpsProject);
            req.setBody(body);
            req.setBodyLength(bodyLen);
            DefaultTransport transport = new DefaultTransport();
            resp = transport.request(req);
        } catch (SSLHandshakeException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (IOException e) {
            throw new OdpsException(e.getMessage(), e);
        }
        return resp;
    }

    public static Request buildRequest(String resource, String method, Map<String, String> params,
                                       Map<String, String> headers, StudioOdpsProject studioOdpsProject) throws OdpsException {
        if (resource != null && resource.startsWith("/")) {
            if (studioOdpsProject.getProjectAccess().getEndPoint() == null) {
                throw new OdpsException("Odps endpoint required.");
            }
            RestClient restClient = new RestClient(null);
            restClient.setRetryTimes(0);
            restClient.setConnectTimeout(2);
            restClient.setReadTimeout(10);
            Request req = new Request(restClient);
            StringBuilder url = new StringBuilder();
            url.append(studioOdpsProject.getProjectAccess().getEndPoint()).append(resource);
            if (params == null) {
                params = new HashMap<>();
            }
            String projectName = studioOdpsProject.getProjectName();
            if (!params.containsKey("curr_project") && projectName != null) {
                params.put("curr_project", projectName);
            }
            // Entries follow HashMap order. Values are encoded with ResourceBuilder.encode but
            // keys are not, and a null or empty value leaves a bare key with no '='.
            if (params.size() != 0) {
                req.setParameters(params);
                url.append('?');
                boolean first = true;
                for (Map.Entry<String, String> kv : params.entrySet()) {
                    if (first) {
                        first = false;
                    } else {
                        url.append('&');
                    }
                    String key = kv.getKey();
                    String value = kv.getValue();
                    url.append(key);
                    if (value != null && value.length() > 0) {
                        value = ResourceBuilder.encode(value);
                        url.append('=').append(value);
                    }
                }
            }

            try {
                req.setURI(new URI(url.toString()));
                // Request.Method.valueOf throws IllegalArgumentException for an unknown name, and
                // this catch does not handle it.
                req.setMethod(Request.Method.valueOf(method));
                if (headers != null) {
                    req.setHeaders(headers);
                }

                if (req.getHeaders().get("User-Agent") == null) {
                    req.setHeader("User-Agent", STUDIO_USER_AGENT);
                }

                req.getHeaders().put("Date", DateUtils.formatRfc822Date(new Date()));

                // Signing runs last, after Date, Content-MD5 and the other headers are in place,
                // and it uses the project's access id and key.
                AliyunRequestSigner aliyunRequestSigner = new AliyunRequestSigner(studioOdpsProject.getProjectAccess().getAccessId(), studioOdpsProject.getProjectAccess().getAccessKey());
                aliyunRequestSigner.sign(resource, req);
                return req;
            } catch (URISyntaxException e) {
                throw new OdpsException(e.getMessage(), e);
            }
        } else {
            throw new OdpsException("Invalid resource: " + resource);
        }
    }

}
