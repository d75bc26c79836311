// Stand-in for the migration API SDK's client: only the ten calls the migration agent makes. Each call is
// one JSON request over HTTP to the endpoint of the Config (stubs/mms-server speaks the same paths); an
// answer other than 2xx becomes a TeaException with the HTTP status as its code.
package com.aliyun.maxcompute20220104;

import com.aliyun.maxcompute20220104.models.CreateMmsAgentRequest;
import com.aliyun.maxcompute20220104.models.CreateMmsAgentResponse;
import com.aliyun.maxcompute20220104.models.CreateMmsAgentResponseBody;
import com.aliyun.maxcompute20220104.models.CreateMmsTaskLogRequest;
import com.aliyun.maxcompute20220104.models.GetMmsAgentResponse;
import com.aliyun.maxcompute20220104.models.GetMmsAgentResponseBody;
import com.aliyun.maxcompute20220104.models.GetMmsAuthFileResponse;
import com.aliyun.maxcompute20220104.models.GetMmsAuthFileResponseBody;
import com.aliyun.maxcompute20220104.models.ListMmsDataSourceActionsRequest;
import com.aliyun.maxcompute20220104.models.ListMmsDataSourceActionsResponse;
import com.aliyun.maxcompute20220104.models.ListMmsDataSourceActionsResponseBody;
import com.aliyun.maxcompute20220104.models.UpdateMmsAsyncTaskRequest;
import com.aliyun.maxcompute20220104.models.UpdateMmsDataSourceScanRequest;
import com.aliyun.maxcompute20220104.models.UpdateMmsDataSourceScanResponse;
import com.aliyun.maxcompute20220104.models.UpdateMmsDataSourceScanResponseBody;
import com.aliyun.maxcompute20220104.models.UpdateMmsTaskRequest;
import com.aliyun.tea.TeaException;
import com.aliyun.teaopenapi.models.Config;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletionException;

public class Client {
    private static final String PREFIX = "/api/v1/mms";

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final String base;
    private final Config config;

    public Client(Config config) throws Exception {
        // An empty endpoint is refused here, while the SDK's generated client can work out an
        // endpoint from the region ID.
        if (config.getEndpoint() == null || config.getEndpoint().isEmpty()) {
            throw new IllegalArgumentException("endpoint is required");
        }
        this.config = config;
        this.base = config.getProtocol() + "://" + config.getEndpoint() + PREFIX;
    }

    public CreateMmsAgentResponse createMmsAgent(CreateMmsAgentRequest request) throws Exception {
        return new CreateMmsAgentResponse(call("POST", "/agents", request, CreateMmsAgentResponseBody.class));
    }

    public GetMmsAgentResponse getMmsAgent(String agentId) throws Exception {
        return new GetMmsAgentResponse(call("GET", "/agents/" + enc(agentId), null, GetMmsAgentResponseBody.class));
    }

    public ListMmsDataSourceActionsResponse listMmsDataSourceActions(String sourceId, ListMmsDataSourceActionsRequest request) throws Exception {
        return new ListMmsDataSourceActionsResponse(
                call("POST", source(sourceId) + "/actions", request, ListMmsDataSourceActionsResponseBody.class));
    }

    public UpdateMmsDataSourceScanResponse updateMmsDataSourceScan(String sourceId, String scanId, UpdateMmsDataSourceScanRequest request) throws Exception {
        return new UpdateMmsDataSourceScanResponse(
                call("PUT", source(sourceId) + "/scans/" + enc(scanId), request, UpdateMmsDataSourceScanResponseBody.class));
    }

    public void updateMmsAsyncTask(String sourceId, String asyncTaskId, UpdateMmsAsyncTaskRequest request) throws Exception {
        call("PUT", source(sourceId) + "/asyncTasks/" + enc(asyncTaskId), request, JsonObject.class);
    }

    public void updateMmsTask(String sourceId, String taskId, UpdateMmsTaskRequest request) throws Exception {
        call("PUT", source(sourceId) + "/tasks/" + enc(taskId), request, JsonObject.class);
    }

    public void createMmsTaskLog(String sourceId, String taskId, CreateMmsTaskLogRequest request) throws Exception {
        call("POST", source(sourceId) + "/tasks/" + enc(taskId) + "/logs", request, JsonObject.class);
    }

    public void resetMmsDataSource(String sourceId) throws Exception {
        call("POST", source(sourceId) + "/reset", null, JsonObject.class);
    }

    public void deleteAsyncTask(String sourceId, String asyncTaskId) throws Exception {
        call("DELETE", source(sourceId) + "/asyncTasks/" + enc(asyncTaskId), null, JsonObject.class);
    }

    public GetMmsAuthFileResponse getMmsAuthFile(String fileId) throws Exception {
        return new GetMmsAuthFileResponse(call("GET", "/authFiles/" + enc(fileId), null, GetMmsAuthFileResponseBody.class));
    }

    private static String source(String sourceId) {
        return "/datasources/" + enc(sourceId);
    }

    private static String enc(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
    }

    private <T> T call(String method, String path, Object request, Class<T> bodyType) throws Exception {
        HttpRequest.BodyPublisher body = request == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(gson.toJson(request));
        // Only the access key ID goes out, as a plain header, and no signature is computed, unlike
        // the SDK, which signs each request with the access key secret.
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .header("x-acs-accesskey-id", String.valueOf(config.getAccessKeyId()))
                .method(method, body);
        if (config.getRegionId() != null) {
            rb.header("x-acs-region-id", config.getRegionId());
        }
        HttpResponse<String> res;
        try {
            // like a plain blocking socket, a request is not cut short by an interrupt of the caller
            res = http.sendAsync(rb.build(), HttpResponse.BodyHandlers.ofString()).join();
        } catch (CompletionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        if (res.statusCode() / 100 != 2) {
            String message = res.body();
            try {
                JsonObject err = gson.fromJson(res.body(), JsonObject.class);
                if (err != null && err.has("message")) {
                    message = err.get("message").getAsString();
                }
            } catch (RuntimeException ignored) {
                // not a JSON error answer: keep the raw text
            }
            // The error code here is the HTTP status, while the SDK takes the code from the error
            // answer's body and keeps the status as a separate value.
            throw new TeaException(String.valueOf(res.statusCode()), message);
        }
        return gson.fromJson(res.body(), bodyType);
    }
}
