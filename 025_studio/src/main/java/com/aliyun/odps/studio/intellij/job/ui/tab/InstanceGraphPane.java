/*
 * Shows a job's execution graph in an embedded web page and answers that page's data requests.
 * setJobGraphData picks the page URL and hands the data to the lazy-load base, which later calls
 * callScriptMethod. That method records the data, keeps each task node's original FuxiTask per
 * graph id, swaps the node value for a time-state snapshot, sends localized labels and then runs
 * initGraph(). The JS bridge from registorJsBridge receives this pane and the action listener.
 * Graph results are cached only once the job status is "Terminated"; for a running job they are
 * recomputed on every call.
 */
package com.aliyun.odps.studio.intellij.job.ui.tab;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.intellij.component.ui.WebLazyLoadBase;
import com.aliyun.odps.studio.intellij.job.manager.InstanceGraphJSBridge;
import com.aliyun.odps.studio.job.InstanceActionListener;
import com.aliyun.odps.studio.job.graph.GraphUtil;
import com.aliyun.odps.studio.job.graph.model.FuxiTaskTimeState;
import com.aliyun.odps.studio.job.graph.model.JobGraphData;
import com.aliyun.odps.studio.job.graph.model.Node;
import com.aliyun.odps.studio.job.graph.model.NodeType;
import com.aliyun.odps.studio.job.info.FuxiTask;
import com.aliyun.odps.studio.option.WebEngineSettings;
import com.google.common.collect.Maps;
import com.intellij.util.ui.UIUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

import org.cef.handler.CefMessageRouterHandler;

public class InstanceGraphPane extends WebLazyLoadBase<JobGraphData> implements GraphActionListener {
    private InstanceActionListener actionListener;
    /**
     * Graph id to node id to original FuxiTask. It is filled by callScriptMethod because the node
     * values themselves are replaced with snapshots, and getGraphProgress rebuilds snapshots from
     * it.
     */
    private Map<String, Map<String, FuxiTask>> fuxiTaskData = new HashMap<>();
    private JobGraphData jobGraphData;
    /**
     * The three caches are written only for a terminated job. A blank value counts as not cached.
     */
    private String graphMapCache;
    private String fuxiJobGraphCache;
    private Map<String, String> fuxiTaskGraphCache = Maps.newHashMap();
    private boolean isLocalRun;

    public InstanceGraphPane(InstanceActionListener actionListener, boolean isLocalRun) {
        super("Loading...", "No Available Data!");
        this.actionListener = actionListener;
        this.isLocalRun = isLocalRun;
    }

    public void setJobGraphData(JobGraphData jobGraphData) {
        // The page URL depends on whether the dark theme is active.
        URL url = GraphUtil.getJobGraphUrl(jobGraphData, UIUtil.isUnderDarcula());
        setWebUrl(url.toString());
        setViewData(jobGraphData);
    }

    @Override
    public void callScriptMethod(JobGraphData data) {
        jobGraphData = data;
        for (JobGraphData.FuxiJobGraphData graphData : data.getFuxiJobGraphDatas()) {
            String key = graphData.getGraphId();

            Map<String, FuxiTask> value = new HashMap<>();
            for (Node node : graphData.getNodes()) {
                if (NodeType.FUXI_TTASK == node.getNodeType()) {
                    // The original task is captured before setValue replaces the node value,
                    // because after that call getValue no longer returns it.
                    value.put(node.getId(), (FuxiTask) node.getValue());
                    node.setValue(GraphUtil.createTimeStateModel((FuxiTask) node.getValue(),
                            System.currentTimeMillis()));
                }
            }
            fuxiTaskData.put(key, value);
        }

        // Labels are pushed before initGraph() so the page has its texts when it builds the graph.
        initText();
        doExecuteScript("initGraph();");
    }

    @Override
    public String getGraphProgress(String currentMs, String graphId, String nodeId) {
        // An unknown graphId gives a null map and a NullPointerException on the next line. A
        // non-numeric currentMs makes parseLong throw NumberFormatException.
        Map<String, FuxiTask> graphData = fuxiTaskData.get(graphId);
        FuxiTask fuxiTask = graphData.get(nodeId);
        Long curentTime = Long.parseLong(currentMs);
        FuxiTaskTimeState fuxiTaskTimeState = GraphUtil.createTimeStateModel(fuxiTask, curentTime);
        return InstanceUtil.GSON.toJson(fuxiTaskTimeState);
    }

    @Override
    public String getOperationGraph(String graphId, String taskId) {
        // This stays null until callScriptMethod has run.
        if (jobGraphData == null) {
            return null;

        } else {
            return GraphUtil.getOperationGraph(jobGraphData, graphId, taskId);
        }
    }

    @Override
    public String getFuxiTaskGraph(String graphId) {
        if (jobGraphData == null) {
            return null;
        }
        if (StringUtil.isNotBlank(fuxiTaskGraphCache.get(graphId))) {
            return fuxiTaskGraphCache.get(graphId);
        }
        String result = GraphUtil.getFuxiTaskGraph(jobGraphData, graphId);
        // Only non-blank results of a terminated job are cached, and graph ids starting with
        // "merge" are never cached, so those are recomputed each time.
        if (StringUtil.isNotBlank(result) && "Terminated".equalsIgnoreCase(jobGraphData.getStatus())) {
            if (!graphId.startsWith("merge")) {
                fuxiTaskGraphCache.put(graphId, result);
            }
        }
        return result;
    }

    @Override
    public String getFuxiJobGraph() {
        if (StringUtil.isNotBlank(fuxiJobGraphCache)) {
            return fuxiJobGraphCache;
        }
        String result = GraphUtil.getFuxiJobGraph(jobGraphData);
        // For a job that is not terminated the result is returned uncached, and the next call
        // recomputes it.
        if ("Terminated".equalsIgnoreCase(jobGraphData.getStatus())) {
            fuxiJobGraphCache = result;
        }
        return result;
    }

    @Override
    public String getGraphNames() {
        if (StringUtil.isNotBlank(graphMapCache)) {
            return graphMapCache;
        }
        String result = GraphUtil.getJobGraphNames(jobGraphData);
        if ("Terminated".equalsIgnoreCase(jobGraphData.getStatus())) {
            graphMapCache = result;
        }
        return result;
    }

    @Override
    public CefMessageRouterHandler registorJsBridge() {
        return new InstanceGraphJSBridge(this, actionListener);
    }

    private void initText() {
        // The true flag makes fastjson keep insertion order, so the keys are serialized as
        // opt1..opt7, isDarcula, localRun, webEngine.
        JSONObject jo = new JSONObject(true);

        String opt1 = StudioBundle.msg("job.graph.hot.select.opt1");
        String opt2 = StudioBundle.msg("job.graph.hot.select.opt2");
        String opt3 = StudioBundle.msg("job.graph.hot.select.opt3");
        String opt4 = StudioBundle.msg("job.graph.hot.select.opt4");
        String opt5 = StudioBundle.msg("job.graph.hot.select.opt5");
        String opt6 = StudioBundle.msg("job.graph.hot.select.opt6");
        String opt7 = StudioBundle.msg("job.graph.hot.select.opt7");

        jo.put("opt1", opt1);
        jo.put("opt2", opt2);
        jo.put("opt3", opt3);
        jo.put("opt4", opt4);
        jo.put("opt5", opt5);
        jo.put("opt6", opt6);
        jo.put("opt7", opt7);
        jo.put("isDarcula", UIUtil.isUnderDarcula());
        jo.put("localRun", isLocalRun);
        // Tells the page which embedded engine hosts it, so it can adapt to CHROME or WEBVIEW.
        if (Environment.isChooseChromeEngine()) {
            jo.put("webEngine", WebEngineSettings.EngineType.CHROME);
        } else {
            jo.put("webEngine", WebEngineSettings.EngineType.WEBVIEW);
        }

        // The serialized JSON is passed to the page as a single-quoted string argument.
        doExecuteScript("common.initText('" + jo + "');");
    }

    /**
     * Clears the base class's ready flag and replaces all content with a plain label, for example
     * to show an error instead of the graph.
     */
    public void setMessage(String message) {
        dataIsReady = false;
        removeAll();
        add(new JLabel(message));
    }
}
