/*
 * Fetches one worker's log for an instance as a Callable and hands the text to a listener. call
 * requests up to a fixed size, passes the text to taskFinished or any exception to taskError, and
 * always returns null. getLog builds the query parameters for the instance resource and sends a
 * GET through the REST client taken from the instance.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.Instance;
import com.aliyun.odps.LogType;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.commons.transport.Response;
import com.aliyun.odps.rest.ResourceBuilder;
import com.aliyun.odps.rest.RestClient;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class LogOfFuxiInstanceRunner implements Callable<Void> {
    private AsyncFinishListener<String> listener;
    private Instance instance;
    private String logId;
    private LogType type;

    /**
     * The size limit is 5 MiB and is sent as the size parameter. getLog leaves that parameter out
     * when the size is zero or negative.
     */
    private final int LOG_LENGTH = 5 * 1024 * 1024;

    public LogOfFuxiInstanceRunner(Instance instance, String logId, LogType type,
                                   AsyncFinishListener<String> listener) {
        this.listener = listener;
        this.instance = instance;
        this.type = type;
        this.logId = logId;
    }

    @Override
    public Void call() {
        try {
            String result = getLog(logId, type, LOG_LENGTH);
            // The listener is called without a null check, so the constructor must be given one.
            listener.taskFinished(result);
        } catch (Exception e) {
            listener.taskError(e);
        }
        return null;
    }

    private String getLog(String workerId, LogType logType, int size) throws OdpsException {
        if (workerId == null) {
            throw new OdpsException("Missing argument: workerId");
        }

        Map<String, String> params = new HashMap<>();
        // The log entry is added as a key with a null value, and id names the worker whose log is
        // requested.
        params.put("log", null);
        params.put("id", workerId);

        if (logType != null) {
            params.put("logtype", logType.toString());
        }
        else {
            // Without a log type, the request asks for core.* logs.
            params.put("logtype", "core.*");
        }

        if (size > 0) {
            params.put("size", String.valueOf(size));
        }


        String resource = ResourceBuilder.buildInstanceResource(instance.getProject(), instance.getId());
        RestClient client = instance.getOdps().getRestClient();

        Response resp = client.request(resource, "GET", params, null, null);

        // The body is decoded with the platform default charset.
        String result = new String(resp.getBody());
        // stdout/stderr may be empty under the plain type; retry with the rotated file name
        if (result.isEmpty()
                && (logType == LogType.STDOUT || logType == LogType.STDERR)) {
            // The retry keeps the same id and size and changes only the log type, which becomes
            // the type's string plus .out.1. The second response is returned even if it is empty
            // too.
            params.put("logtype", logType + ".out.1");
            resp = client.request(resource, "GET", params, null, null);
        }

        return new String(resp.getBody());
    }
}
