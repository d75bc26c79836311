/*
 * Turns string queries from a CEF message router into calls on a wrapped JobWebBridge, and passes
 * direct bridge calls on to that same delegate. Each query is a command prefix followed by
 * comma-separated arguments.
 */
package com.aliyun.odps.studio.intellij.job.manager;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;

public class JobWebBridgeWrapperForCef extends CefMessageRouterHandlerAdapter implements JobWebBridge {
    private JobWebBridge jobWebBridge;


    public JobWebBridgeWrapperForCef(JobWebBridge jobWebBridge) {
        this.jobWebBridge = jobWebBridge;
    }

    /**
     * A query that matches no prefix, or has the wrong number of arguments, is dropped without a
     * call or an error.
     */
    @Override
    public boolean onQuery(CefBrowser browser, CefFrame frame, long query_id, String request, boolean persistent, CefQueryCallback callback) {
        // indexOf(...) == 0 works as a prefix test. For example, "showFuxiTask:j1,M1" splits into
        // ["j1","M1"] and calls showFuxiTask("j1","M1"). split drops trailing empty strings, so
        // "showFuxiTask:j1," gives only one part and is ignored.
        if (request.indexOf("showFuxiInstance:") == 0) {
            String[] parameter = request.substring("showFuxiInstance:".length()).split(",");
            if (parameter.length == 3) {
                jobWebBridge.showFuxiInstance(parameter[0], parameter[1], parameter[2]);
            }
        } else if (request.indexOf("showFuxiTask:") == 0) {
            String[] parameter = request.substring("showFuxiTask:".length()).split(",");
            if (parameter.length == 2) {
                jobWebBridge.showFuxiTask(parameter[0], parameter[1]);
            }
        } else if (request.indexOf("changeSelectedJob:") == 0) {
            // A job name that contains a comma splits into more than one part and is ignored.
            String[] parameter = request.substring("changeSelectedJob:".length()).split(",");
            if (parameter.length == 1) {
                jobWebBridge.changeSelectedJob(parameter[0]);
            }
        }
        // Returns true for every query without answering the callback.
        return true;
    }

    @Override
    public void showFuxiInstance(String fuxiJobId, String fuxiTaskName, String fuxiInstanceId) {
        jobWebBridge.showFuxiInstance(fuxiJobId, fuxiTaskName, fuxiInstanceId);
    }

    @Override
    public void showFuxiTask(String fuxiJobId, String fuxiTaskName) {
        jobWebBridge.showFuxiTask(fuxiJobId, fuxiTaskName);
    }

    @Override
    public void changeSelectedJob(String jobName) {
        jobWebBridge.changeSelectedJob(jobName);
    }
}
