/*
 * Shows a task timeline in an embedded web page, picking the dark HTML template under the Darcula
 * theme and pushing data into the page as JavaScript calls. When the page DOM is ready,
 * webDomIsReady sends the locale language, exposes a JobWebBridge as window.jobBridge, and then
 * runs the base-class handling. callScriptMethod turns a TimelineData into a setTimelineData(...)
 * call. For SQLRT tasks that carry a job list, it first builds the job selector and draws only the
 * selected job's tasks. swithSelectedJob redraws from the stored view data for another job name,
 * taken from the same per-job map.
 */
package com.aliyun.odps.studio.intellij.job.ui.timeline;

import com.alibaba.fastjson.JSON;
import com.aliyun.odps.studio.intellij.job.manager.JobWebBridge;
import com.aliyun.odps.studio.intellij.job.ui.JSEscapeWriter;
import com.aliyun.odps.studio.intellij.job.ui.WebLazyLoadBase;
import com.aliyun.odps.studio.job.InstanceActionListener;
import com.aliyun.odps.studio.job.info.FuxiJobInfo;
import com.aliyun.odps.studio.job.info.FuxiTaskTimelineData;
import com.aliyun.odps.studio.job.timeline.TimelineData;
import com.intellij.util.ui.UIUtil;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javafx.scene.web.WebEngine;

import netscape.javascript.JSObject;

public class InstanceTimelinePane extends WebLazyLoadBase<TimelineData> {

    private String HTML_TEMPLATE;
    private InstanceActionListener actionListener;
    private JobWebBridge webBridge;

    public InstanceTimelinePane(InstanceActionListener actionListener) {
        super("Loading...", "No Available Data!", true, true);
        this.actionListener = actionListener;
        HTML_TEMPLATE = String.format("/html/job/newTimeline%s.html", UIUtil.isUnderDarcula() ? "_dark" : "");
        URL url = this.getClass().getResource(HTML_TEMPLATE);
        // The template must be on the classpath: getResource returns null for a missing resource,
        // and toString would then throw.
        setWebUrl(url.toString());
    }

    /**
     * Produces a script of the form setTimelineData('<tasks json>',total,start,end), with the JSON
     * inside single quotes and the three numbers unquoted.
     */
    private void setTimelineData(List<FuxiTaskTimelineData> taskTimelineList, int totalInstCount, long startTime, long endTime) {
        JSEscapeWriter jsonWriter = new JSEscapeWriter();
        jsonWriter.writeInternal("setTimelineData('");
        JSON.writeJSONString(jsonWriter, taskTimelineList);
        jsonWriter.writeInternal("',");
        jsonWriter.writeInternal(totalInstCount + ",");
        jsonWriter.writeInternal(startTime + ",");
        jsonWriter.writeInternal(endTime + ")");
        String script = jsonWriter.toString();
        doExecuteScript(script);
    }

    /**
     * Produces initJobSelectListener('<jobs json>','<selected name>') so the page can list the
     * jobs and mark the current one.
     */
    private void initFuxiJobSelecter(List<FuxiJobInfo> jobList, String selected) {
        JSEscapeWriter jsonWriter = new JSEscapeWriter();
        jsonWriter.writeInternal("initJobSelectListener('");
        JSON.writeJSONString(jsonWriter, jobList);
        jsonWriter.writeInternal("','");
        jsonWriter.writeInternal(selected);
        jsonWriter.writeInternal("')");
        String script = jsonWriter.toString();
        doExecuteScript(script);
    }

    @Override
    public void callScriptMethod(TimelineData timelineData) {

        List<FuxiTaskTimelineData> taskTimelineList = timelineData.getTaskTimelineList();
        // Other task types, and SQLRT data without a job list, draw the flat task list as it is.
        if("SQLRT".equals(timelineData.getTaskType()) && timelineData.getFuxiJobList() != null) {
            initFuxiJobSelecter(timelineData.getFuxiJobList(), timelineData.getSelectedFuxiJobName());
            // If the map has no entry for the selected name, an empty list is used instead.
            taskTimelineList = timelineData.getTaskTimelineMap().get(timelineData.getSelectedFuxiJobName());
            if (taskTimelineList == null) {
                taskTimelineList = Collections.emptyList();
            }
        }
        // Sums every task's count, starting from 0, so tasks with counts 3 and 5 give 8 and an
        // empty list gives 0.
        int totalCount =
                taskTimelineList
                        .stream()
                        .map(task -> task.getCount())
                        .reduce(0, (sum, count) -> sum + count);

        setTimelineData(taskTimelineList, totalCount, timelineData.getStartTime(), timelineData.getEndTime());
    }

    @Override
    public void webDomIsReady(WebEngine engine){
        // A new bridge is created each time the DOM becomes ready, so a reloaded page gets a fresh
        // one.
        webBridge = new JobWebBridge(actionListener);

        String language = Locale.getDefault().getLanguage();
        // With an English default locale this executes bundleLocalMessage('en').
        engine.executeScript("bundleLocalMessage('" + language + "')");

        JSObject win = (JSObject) engine.executeScript("window");
        // Lets page scripts call back into Java through window.jobBridge, which forwards to the
        // action listener given to the constructor.
        win.setMember("jobBridge", webBridge);
        super.webDomIsReady(engine);
    }

    public void swithSelectedJob(String fuxiJobName) {
        TimelineData data = getViewData();
        List<FuxiTaskTimelineData> taskTimelineList = data.getTaskTimelineMap().get(fuxiJobName);
        // An unknown job name or an empty task list leaves the current timeline as it is. In
        // contrast, callScriptMethod draws an empty timeline for a missing entry.
        if (taskTimelineList == null || taskTimelineList.isEmpty()) {
            return;
        }
        // Same count sum as in callScriptMethod.
        int totalCount =
                taskTimelineList
                        .stream()
                        .map(task -> task.getCount())
                        .reduce(0, (sum, count) -> sum + count);

        setTimelineData(taskTimelineList, totalCount, data.getStartTime(), data.getEndTime());
    }
}
