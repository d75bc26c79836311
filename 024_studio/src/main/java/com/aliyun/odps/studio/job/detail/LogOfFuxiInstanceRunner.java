/*
 * Fetches one worker's log for an instance as a Callable task and reports the text or the failure
 * to an optional listener. getLog builds the query parameters and issues a GET on the instance
 * resource through the instance's RestClient. When a STDOUT or STDERR request comes back empty, it
 * requests once more with a derived log type.
 */
package com.aliyun.odps.studio.job.detail;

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
     * 1024 * 1024 * 5 = 5,242,880, sent as the size parameter of every request.
     */
    private final int LOG_LENGTH = 1024 * 1024 * 5;


    public LogOfFuxiInstanceRunner(Instance instance, String logId, LogType logType,
                                   AsyncFinishListener<String> listener) {
        this.listener = listener;
        this.instance = instance;
        this.type = logType;
        this.logId = logId;
    }

    /**
     * Exceptions never leave call. They go to taskError, or are dropped when there is no listener,
     * and the method always returns null.
     */
    @Override
    public Void call() {
        try {
            String result = getLog(logId, type, LOG_LENGTH);
            if (listener != null) {
                listener.taskFinished(result);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.taskError(e);
            }
        }
        return null;
    }

    /**
     * A null workerId fails at once with OdpsException, before any request is made.
     */
    private String getLog(String workerId, LogType logtype, int size) throws OdpsException {
        if (workerId == null) {
            throw new OdpsException("Missing argument: workerId");
        }

        Map<String, String> params = new HashMap<>();
        // The "log" key is put with a null value.
        params.put("log", null);
        params.put("id", workerId);
        if (logtype != null) {
            params.put("logtype", logtype.toString());
        } else {
            // Without a log type, the request asks for "core.*".
            params.put("logtype", "core.*");
        }
        // A size of zero or less leaves the parameter out.
        if (size > 0) {
            params.put("size", String.valueOf(size));
        }

        String url = ResourceBuilder.buildInstanceResource(instance.getProject(), instance.getId());
        RestClient client = instance.getOdps().getRestClient();
        Response resp = client.request(url, "GET", params, null, null);

        // The body is decoded with the platform default charset.
        String result = new String(resp.getBody());

        // Only STDOUT and STDERR are retried. The second request reuses every other parameter and
        // sets logtype to the type's string form with ".out.1" appended.
        if (result.isEmpty() && (logtype == LogType.STDOUT || logtype == LogType.STDERR)) {
            //结果为空时，换用 ".out.1" 的 logtype 再请求一次
            params.put("logtype", logtype + ".out.1");
            resp = client.request(url, "GET", params, null, null);
        }
        // Returns the second response's body when the retry ran, even if that body is also empty.
        return new String(resp.getBody());
    }
}
