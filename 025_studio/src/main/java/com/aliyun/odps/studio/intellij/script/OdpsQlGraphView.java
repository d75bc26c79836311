/*
 * Embedded web panel that draws a compiled job graph and answers the page's graph queries.
 * showGraph sets the page URL and data and shows the web view, while showMsg clears the data and
 * shows plain text. When the page loads, callScriptMethod keeps the data for the getter methods
 * and starts the page scripts. Page actions go through the JS bridge to the inner listener, which
 * opens table details against the project last passed to setOdpsProject.
 */
package com.aliyun.odps.studio.intellij.script;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.intellij.component.ui.WebLazyLoadBase;
import com.aliyun.odps.studio.intellij.job.manager.InstanceGraphJSBridge;
import com.aliyun.odps.studio.intellij.job.manager.OpenTableDetail;
import com.aliyun.odps.studio.intellij.job.ui.tab.GraphActionListener;
import com.aliyun.odps.studio.intellij.settings.JobConfigurableProvider;
import com.aliyun.odps.studio.job.InstanceActionListenerAdaptor;
import com.aliyun.odps.studio.job.graph.GraphUtil;
import com.aliyun.odps.studio.job.graph.model.JobGraphData;
import com.aliyun.odps.studio.option.WebEngineSettings;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.UIUtil;

import java.awt.EventQueue;
import java.net.URL;
import java.util.List;

import org.cef.handler.CefMessageRouterHandler;

public class OdpsQlGraphView extends WebLazyLoadBase<JobGraphData> implements GraphActionListener {
    private Project project;
    /**
     * Set by the editor before each compile; table links open against it and it stays null until
     * first set.
     */
    private StudioOdpsProject odpsProject;
    private JobGraphData jobGraphData;

    public OdpsQlGraphView(Project project) {
        super("", "no data available...", true, false);
        this.project = project;
    }

    public void setOdpsProject(StudioOdpsProject odpsProject) {
        this.odpsProject = odpsProject;
    }

    public void showGraph(JobGraphData jobGraphData) {
        // The page URL is picked to match the current dark or light IDE theme.
        URL htmlGraphUrl = GraphUtil.getJobGraphUrl(jobGraphData, UIUtil.isUnderDarcula());
        setWebUrl(htmlGraphUrl.toString());
        setViewData(jobGraphData);
        showWebView(true);
    }

    public void showMsg(String msg) {
        // Resets the ready flag before dropping the data so the view falls back to showing the
        // message.
        dataIsReady = false;
        setNoDataMsg(msg);
        setViewData(null);
    }

    @Override
    public void callScriptMethod(JobGraphData data) {
        // Kept for the graph getters below, which the page calls through the bridge after this
        // point.
        this.jobGraphData = data;
        // init theme
        JSONObject jo = new JSONObject(true);
        jo.put("isDarcula", UIUtil.isUnderDarcula());
        // init web engine type
        if (Environment.isChooseChromeEngine()) {
            jo.put("webEngine", WebEngineSettings.EngineType.CHROME);
        } else {
            jo.put("webEngine", WebEngineSettings.EngineType.WEBVIEW);
        }
        // Theme and engine settings are sent as a JSON string literal before initGraph draws the
        // graph.
        doExecuteScript("common.initText('" +jo+ "')");
        doExecuteScript("initGraph()");
    }

    @Override
    public CefMessageRouterHandler registorJsBridge() {
        return new InstanceGraphJSBridge(this, new OdpsQlGraphActionListener());
    }

    @Override
    public String getGraphProgress(String currentMs, String graphId, String nodeId) {
        // A locally compiled graph has no run progress, so the page always gets null.
        return null;
    }

    @Override
    public String getOperationGraph(String graphId, String taskId) {
        return GraphUtil.getOperationGraph(jobGraphData, graphId, taskId);
    }

    @Override
    public String getFuxiTaskGraph(String graphId) {
        return GraphUtil.getFuxiTaskGraph(jobGraphData, graphId);
    }

    @Override
    public String getFuxiJobGraph() {
        return GraphUtil.getFuxiJobGraph(jobGraphData);
    }

    @Override
    public String getGraphNames() {
        return GraphUtil.getJobGraphNames(jobGraphData);
    }

    public class OdpsQlGraphActionListener extends InstanceActionListenerAdaptor {
        @Override
        public void openTableFromGraph(String projectName, String tableName, List<String> partitionSpecList) {
            // Runs on the event thread and uses whatever ODPS project the editor set most
            // recently.
            EventQueue.invokeLater(() -> {
                OpenTableDetail od = new OpenTableDetail(project, projectName, tableName, partitionSpecList);
                od.showTableDetailByStudioProject(odpsProject);
            });
        }

        @Override
        public void openJobConfigPane() {
            ApplicationManager.getApplication().invokeLater(() -> {
                // Opens the job settings page by its display name, with NON_MODAL modality.
                ShowSettingsUtil.getInstance().showSettingsDialog(project, JobConfigurableProvider.DISPLAY_NAME);
            }, ModalityState.NON_MODAL);
        }
    }
}
