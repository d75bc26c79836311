/*
 * A Swing pane that shows a job instance's execution graph in a JavaFX web page. setJobGraphData
 * picks the page URL and hands the data to the lazy-load base. callScriptMethod keeps the raw Fuxi
 * task data and swaps each task node's value for a time-state snapshot. It then sends localized
 * texts and calls initGraph() in the page. The public getters build JSON strings through
 * GraphUtil. Graph names, the job graph and task graphs are cached only once the job status is
 * Terminated, so running jobs are recomputed on every call.
 */
package com.aliyun.odps.studio.intellij.job.ui;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.job.manager.InstanceGraphJSBridge;
import com.aliyun.odps.studio.job.InstanceActionListener;
import com.aliyun.odps.studio.job.graph.GraphUtil;
import com.aliyun.odps.studio.job.graph.JobGraphParser;
import com.aliyun.odps.studio.job.graph.model.FuxiTaskTimeState;
import com.aliyun.odps.studio.job.graph.model.JobGraphData;
import com.aliyun.odps.studio.job.graph.model.Node;
import com.aliyun.odps.studio.job.graph.model.NodeType;
import com.aliyun.odps.studio.job.info.FuxiTask;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.intellij.util.ui.UIUtil;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

import javax.swing.JLabel;

import netscape.javascript.JSObject;

public class InstanceGraphPane extends WebLazyLoadBase<JobGraphData> {

    /**
     * Serializes time-state models, skipping fields rejected by the parser's exclusion strategy.
     */
    private static final Gson GSON = new GsonBuilder()
            .setExclusionStrategies(new JobGraphParser.MyExclusionStrategy())
            .create();

    private InstanceActionListener actionListener;
    private InstanceGraphJSBridge bridge;
    /**
     * graphId mapped to nodeId mapped to the original FuxiTask. It is kept because
     * callScriptMethod overwrites the node values, and getGraphProgress needs the originals.
     */
    private Map<String, Map<String, FuxiTask>> fuxiTaskData = new HashMap<>();

    private JobGraphData jobGraphData;
    private String graphMapCache;
    private String fuxiJobGraphCache;
    /**
     * Task graph JSON per graphId, filled only for terminated jobs.
     */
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
        this.jobGraphData = data;
        for (JobGraphData.FuxiJobGraphData graphData : data.getFuxiJobGraphDatas()) {
            String key = graphData.getGraphId();
            Map<String, FuxiTask> value = new HashMap<>();
            for (Node node : graphData.getNodes()) {
                if (NodeType.FUXI_TTASK == node.getNodeType()) {
                    value.put(node.getId(), (FuxiTask) node.getValue());
                    // Replaces the node value with a time-state snapshot taken now; the raw task
                    // stays reachable through fuxiTaskData.
                    node.setValue(GraphUtil.createTimeStateModel((FuxiTask) node.getValue(), new Date().getTime()));
                }
            }
            fuxiTaskData.put(key, value);
        }
        initText();
        doExecuteScript("initGraph()");
    }


    /**
     * Recomputes a task's time state at a given moment. graphId and nodeId must name a task
     * recorded by callScriptMethod, and currentMs must parse as a long in milliseconds.
     */
    public String getGraphProgress(String currentMs, String graphId, String nodeId) {
        Map<String, FuxiTask> graphData = fuxiTaskData.get(graphId);
        FuxiTask fuxiTask = graphData.get(nodeId);
        Long currentTime = Long.parseLong(currentMs);
        FuxiTaskTimeState fuxiTaskTimeState = GraphUtil.createTimeStateModel(fuxiTask, currentTime);
        return GSON.toJson(fuxiTaskTimeState);
    }

    public String getOperationGraph(String graphId, String taskId) {
        if (this.jobGraphData == null) {
            return null;
        }
        return GraphUtil.getOperationGraph(this.jobGraphData, graphId, taskId);
    }

    public String getFuxiTaskGraph(String graphId) {
        if (this.jobGraphData == null) {
            return null;
        }

        if (StringUtil.isNotBlank(fuxiTaskGraphCache.get(graphId))) {
            return fuxiTaskGraphCache.get(graphId);
        }

        String result = GraphUtil.getFuxiTaskGraph(this.jobGraphData, graphId);

        // Cached only for a non-blank result of a terminated job. Graph ids starting with "merge"
        // are always rebuilt.
        if (StringUtil.isNotBlank(result) &&
                "Terminated".equalsIgnoreCase(this.jobGraphData.getStatus()) &&
                !graphId.startsWith("merge")) {
            fuxiTaskGraphCache.put(graphId, result);
        }

        return result;
    }

    /**
     * Needs callScriptMethod to have run first, since jobGraphData is used without a null check.
     */
    public String getFuxiJobGraph() {
        if (StringUtil.isNotBlank(fuxiJobGraphCache)) {
            return fuxiJobGraphCache;
        }

        String result = GraphUtil.getFuxiJobGraph(this.jobGraphData);

        if ("Terminated".equalsIgnoreCase(this.jobGraphData.getStatus())) {
            fuxiJobGraphCache = result;
        }

        return result;
    }

    public String getGraphNames() {
        if (StringUtil.isNotBlank(graphMapCache)) {
            return graphMapCache;
        }

        String result = GraphUtil.getJobGraphNames(this.jobGraphData);

        if ("Terminated".equalsIgnoreCase(this.jobGraphData.getStatus())) {
            graphMapCache = result;
        }

        return result;
    }

    @Override
    public void webDomIsReady(WebEngine engine) {
        // The bridge is exposed to page scripts as window.myBridge before the base class continues
        // with DOM-ready handling.
        bridge = new InstanceGraphJSBridge(actionListener);
        JSObject win = (JSObject) engine.executeScript("window");
        win.setMember("myBridge", bridge);

        super.webDomIsReady(engine);
    }

    private void initText() {
        // An ordered fastjson object, so keys keep insertion order. Its text goes inside a
        // single-quoted JavaScript string that is run on the JavaFX thread.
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

        Platform.runLater(() -> webEngine.executeScript("common.initText('" + jo + "')"));
    }

    public void setMessage(String message) {
        // Marks the data as not ready and replaces the pane's content with a plain label.
        dataIsReady = false;
        removeAll();
        add(new JLabel(message));
    }
}
