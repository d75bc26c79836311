/*
 * A web pane that loads a bundled HTML page picked by view type and IDE theme. Once data arrives,
 * it pushes locale, engine type and the scatter data into the page through script calls. The same
 * type string picks the page and is passed back in setAnalysisData, so one class serves several
 * analysis views.
 */
package com.aliyun.odps.studio.intellij.job.ui.analysis;

import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.intellij.component.ui.WebLazyLoadBase;
import com.aliyun.odps.studio.intellij.component.util.JSEscapeWriter;
import com.aliyun.odps.studio.intellij.job.manager.JobWebBridge;
import com.aliyun.odps.studio.intellij.job.manager.JobWebBridgeWrapperForCef;
import com.aliyun.odps.studio.job.analysis.AnalysisData;
import com.aliyun.odps.studio.option.WebEngineSettings;
import com.intellij.util.ui.UIUtil;

import java.net.URL;
import java.util.Locale;

import org.cef.handler.CefMessageRouterHandler;

public class AnalysisWebPane extends WebLazyLoadBase<AnalysisData> {

    private JobWebBridge webBridge;
    private String type;

    public AnalysisWebPane(JobWebBridge webBridge, String type) {
        super("Loading", "No Available Data!");
        this.webBridge = webBridge;
        this.type = type;
        // Example: type "DataSkew" under Darcula resolves to /html/job/instDataSkew_dark.html. The
        // URL is used directly, so a page must exist for every type passed in.
        String html = String.format("/html/job/inst%s%s.html", type, UIUtil.isUnderDarcula()?"_dark":"");
        URL url = getClass().getResource(html);
        setWebUrl(url.toString());
    }

    @Override
    public void callScriptMethod(AnalysisData analysisData) {
        // Locale and engine are sent before the data call, so the page has both set when it
        // renders the data.
        String language = Locale.getDefault().getLanguage();
        doExecuteScript("bundleLocalMessage('" + language + "')");
        if (Environment.isChooseChromeEngine()) {
            doExecuteScript("setWebEngine('" + WebEngineSettings.EngineType.CHROME + "')");
        } else {
            doExecuteScript("setWebEngine('" + WebEngineSettings.EngineType.WEBVIEW + "')");
        }
        // The scatter JSON sits inside a single-quoted script string literal. The whole call is
        // passed through JSEscapeWriter before it runs.
        JSEscapeWriter jsonWriter = new JSEscapeWriter();
        String data = InstanceUtil.GSON.toJson(analysisData.getScatterData());
        jsonWriter.writeInternal("setAnalysisData('" + data + "','" + type + "')");
        doExecuteScript(jsonWriter.toString());
    }

    @Override
    protected CefMessageRouterHandler registorJsBridge() {
        // Messages the page sends are routed to the bridge given to the constructor.
        return new JobWebBridgeWrapperForCef(webBridge);
    }

}
