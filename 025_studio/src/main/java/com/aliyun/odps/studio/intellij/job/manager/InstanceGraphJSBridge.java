/*
 * Routes string messages from a JCEF page's message router to the job explorer's Java handlers.
 * Each request is a command prefix such as "getProgress:" followed by either a JSON object or
 * comma-separated arguments. Graph data requests are forwarded to the GraphActionListener, and
 * their string results go back to the page through the query callback. Actions such as opening a
 * table or a task detail go to the InstanceActionListener and answer the page with an empty
 * string.
 */
package com.aliyun.odps.studio.intellij.job.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.intellij.job.ui.tab.GraphActionListener;
import com.aliyun.odps.studio.job.InstanceActionListener;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;

public class InstanceGraphJSBridge extends CefMessageRouterHandlerAdapter {
    /**
     * Source of the graph JSON strings that are returned to the page.
     */
    private GraphActionListener graphActionListener;
    /**
     * Receives the UI actions the page triggers, such as opening a table, opening task detail or
     * opening the job config pane.
     */
    private InstanceActionListener actionListener;

    public InstanceGraphJSBridge(GraphActionListener graphPane, InstanceActionListener listener) {
        this.graphActionListener = graphPane;
        actionListener = listener;
    }

    @Override
    public boolean onQuery(
            CefBrowser browser,
            CefFrame frame,
            long queryId,
            String request,
            boolean persistent,
            CefQueryCallback callback) {
        // Stays empty for action commands, unknown prefixes and wrong argument counts, so the page
        // always receives a string.
        String ret = "";
        // indexOf == 0 is a prefix test; for "openTable:{...}" the substring after the prefix is
        // the JSON that openTable parses.
        if (request.indexOf("openTable:") == 0) {
            String paramStr = request.substring("openTable:".length());
            openTable(paramStr);
        } else if (request.indexOf("getFuxiJobGraph:") == 0) {
            ret = getFuxiJobGraph();
        } else if (request.indexOf("clickReplay:") == 0) {
            clickReplay();
        } else if (request.indexOf("getProgress:") == 0) {
            String paramStr = request.substring("getProgress:".length());
            // Arguments are split on commas with no quoting, so "getProgress:5000,g1,n2" gives
            // three parameters, and any other count leaves ret empty.
            String[] params = paramStr.split(",");
            if (params.length == 3) {
                ret = getProgress(params[0], params[1], params[2]);
            }
        } else if (request.indexOf("getOperationGraph:") == 0) {
            String paramStr = request.substring("getOperationGraph:".length());
            String[] params = paramStr.split(",");
            // A single argument means no task node, so taskNodeId is passed as null.
            if (params.length == 2) {
                ret = getOperationGraph(params[0], params[1]);
            } else if (params.length == 1) {
                ret = getOperationGraph(params[0], null);
            }
        } else if (request.indexOf("getFuxiTaskGraph:") == 0) {
            String paramStr = request.substring("getFuxiTaskGraph:".length());
            String[] params = paramStr.split(",");
            if (params.length == 1) {
                ret = getFuxiTaskGraph(params[0]);
            }
        } else if (request.indexOf("getGraphNames:") == 0) {
            ret = getGraphNames();
        } else if (request.indexOf("openFuxiTaskDetail:") == 0) {
            String paramStr = request.substring("openFuxiTaskDetail:".length());
            String[] params = paramStr.split(",");
            if (params.length == 2) {
                openFuxiTaskDetail(params[0], params[1]);
            }
        }else if(request.indexOf("switchWebEngine:")==0){
            switchWebEngine();
        }
        // Success is reported even when nothing matched, and returning true marks the query as
        // handled by this router handler.
        callback.success(ret);
        return true;
    }

    @Override
    public void onQueryCanceled(CefBrowser browser, CefFrame frame, long queryId) {

    }

    public void openTable(final String table) {
        // Expects an object whose "value" member holds projectName, tableName and a partitionList
        // array.
        JSONObject paramMap = JSONObject.parseObject(table);
        JSONObject value = (JSONObject) paramMap.get("value");
        final String projectName = (String) value.get("projectName");
        final String tableName = (String) value.get("tableName");
        final JSONArray list = (JSONArray) value.get("partitionList");

        final List<String> partitionList = new ArrayList<>();
        // Each partition entry is turned into its string form with String.valueOf, so non-string
        // JSON values are accepted.
        for (Object s : list) {
            partitionList.add(String.valueOf(s));
        }
        // Defers the open to the AWT event queue instead of running it inside the query handler.
        EventQueue
                .invokeLater(() -> actionListener.openTableFromGraph(projectName, tableName, partitionList));
    }

    public void clickReplay() {
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.JOB_EXPLORER_REPLAY);
    }

    public void displayMsg(String msg) {
        System.out.println(msg);
    }

    /**
     * All three values are passed through as raw strings with no parsing.
     */
    public String getProgress(String currentTimeMs, String graphId, String nodeId) {
        return graphActionListener.getGraphProgress(currentTimeMs, graphId, nodeId);
    }

    public String getOperationGraph(String graphId, String taskNodeId) {
        return graphActionListener.getOperationGraph(graphId, taskNodeId);
    }

    public String getFuxiTaskGraph(String graphId) {
        return graphActionListener.getFuxiTaskGraph(graphId);
    }

    public String getFuxiJobGraph() {
        return graphActionListener.getFuxiJobGraph();
    }

    public String getGraphNames() {
        return graphActionListener.getGraphNames();
    }

    public void openFuxiTaskDetail(String fuxiJobId, String taskName) {
        actionListener.openFuxiTaskDetail(fuxiJobId, taskName);
    }

    public void switchWebEngine() {
        actionListener.openJobConfigPane();
    }
}
