/*
 * A web pane that renders a fuxi task timeline in a bundled, theme-specific HTML page. When data
 * arrives, callScriptMethod sets locale and engine. For SQLRT data with a per-job map it also
 * fills the page's job selector. It then pushes the chosen task list with its total instance count
 * and time range. switchSelectedJob, reached through the bridge's changeSelectedJob, reuses the
 * stored view data to redraw the chart for another job.
 */
package com.aliyun.odps.studio.intellij.job.ui.analysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.intellij.component.ui.WebLazyLoadBase;
import com.aliyun.odps.studio.intellij.component.util.JSEscapeWriter;
import com.aliyun.odps.studio.intellij.job.manager.JobWebBridge;
import com.aliyun.odps.studio.intellij.job.manager.JobWebBridgeWrapperForCef;
import com.aliyun.odps.studio.job.timeline.FuxiTaskTimelineData;
import com.aliyun.odps.studio.job.timeline.TimelineData;
import com.aliyun.odps.studio.option.WebEngineSettings;
import com.intellij.util.ui.UIUtil;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.cef.handler.CefMessageRouterHandler;

public class InstanceTimelinePane extends WebLazyLoadBase<TimelineData> {

    private JobWebBridge webBridge;

    public InstanceTimelinePane(JobWebBridge webBridge) {
        super("Loading...", "No Available Data!", true, true);
        this.webBridge = webBridge;
        // Under Darcula the "_dark" page variant is loaded. Its URL is used directly, so both
        // pages must be bundled.
        String htmlTemplate = String.format("/html/job/newTimeline%s.html", UIUtil.isUnderDarcula()?"_dark":"");
        URL url = getClass().getResource(htmlTemplate);
        setWebUrl(url.toString());
    }

    /**
     * Produces setTimelineData('<json>',total,start,end), with the JSON serialized straight into
     * the writer and the numbers left unquoted. Example: one task with count 4, start 1000 and end
     * 5000 gives setTimelineData('[...]',4,1000,5000).
     */
    private void setTimelineData(List<FuxiTaskTimelineData> taskTimelineList, int totalInstCount, long startTime, long endTime) {
        JSEscapeWriter jsonWriter = new JSEscapeWriter();
        jsonWriter.writeInternal("setTimelineData('");
        JSON.writeJSONString(jsonWriter, taskTimelineList, new SerializerFeature[0]);
        jsonWriter.writeInternal("',");
        jsonWriter.writeInternal(totalInstCount + ",");
        jsonWriter.writeInternal(startTime + ",");
        jsonWriter.writeInternal(endTime + ")");

        String script = jsonWriter.toString();
        doExecuteScript(script);
    }

    /**
     * Produces initJobSelectListener('<json names>','<selected>'). The selected name is written
     * inside the quotes as given.
     */
    private void initFuxiJobSelector(Set<String> jobNames, String selected) {
        JSEscapeWriter jsonWriter = new JSEscapeWriter();
        jsonWriter.writeInternal("initJobSelectListener('");
        JSON.writeJSONString(jsonWriter, jobNames, new SerializerFeature[0]);
        jsonWriter.writeInternal("','");
        jsonWriter.writeInternal(selected);
        jsonWriter.writeInternal("')");

        String script = jsonWriter.toString();
        doExecuteScript(script);
    }

    @Override
    public void callScriptMethod(TimelineData timelineData) {
        // Locale and engine go to the page before the selector and timeline calls.
        String language = Locale.getDefault().getLanguage();
        doExecuteScript("bundleLocalMessage('" + language + "')");

        if (Environment.isChooseChromeEngine()) {
            doExecuteScript("setWebEngine('" + WebEngineSettings.EngineType.CHROME + "')");
        } else {
            doExecuteScript("setWebEngine('" + WebEngineSettings.EngineType.WEBVIEW + "')");
        }

        List<FuxiTaskTimelineData> taskTimelineList = timelineData.getTaskTimelineList();
        // For SQLRT with a non-empty map, the list shown is the one for the selected job. If that
        // name is missing from the map, an empty list is used instead.
        if ("SQLRT".equals(timelineData.getTaskType()) && CollectionsUtil.isNotEmpty(timelineData.getTaskTimelineMap())) {
            // The selector is filled before the data is sent, with every job name in the map and
            // the stored selection.
            initFuxiJobSelector(timelineData.getTaskTimelineMap().keySet(), timelineData.getSelectedFuxiJobName());
            taskTimelineList = timelineData.getTaskTimelineMap().get(timelineData.getSelectedFuxiJobName());
            if (taskTimelineList == null) {
                taskTimelineList = Collections.emptyList();
            }
        }

        // Sums the per-task counts. Example: counts 3 and 5 give 8, and an empty list gives the
        // identity 0.
        int totalCount = taskTimelineList.stream().map(a -> a.getCount()).reduce(0, (a,b)->a+b);
        setTimelineData(taskTimelineList, totalCount, timelineData.getStartTime(), timelineData.getEndTime());
    }

    @Override
    public CefMessageRouterHandler registorJsBridge() {
        return new JobWebBridgeWrapperForCef(webBridge);
    }

    /**
     * Needs view data with a non-null task map already stored. A job with no entry or an empty
     * list leaves the current chart unchanged, unlike callScriptMethod, which falls back to an
     * empty list. The stored selected job name is not updated.
     */
    public void switchSelectedJob(String fuxiJobName) {
        TimelineData data = getViewData();
        List<FuxiTaskTimelineData> taskTimelineList = data.getTaskTimelineMap().get(fuxiJobName);
        if (taskTimelineList != null && !taskTimelineList.isEmpty()) {
            int totalCount = taskTimelineList.stream().map(a -> a.getCount()).reduce(0, (a,b)->a+b);
            setTimelineData(taskTimelineList, totalCount, data.getStartTime(), data.getEndTime());
        }
    }
}
