/*
 * Shows an ODPS resource as an HTML page in an embedded JavaFX WebView, with the resource's text
 * in an IntelliJ editor above it when the file asks to show content. creatUI builds the Swing
 * panes and schedules the scene on the JavaFX thread. When the page finishes loading, a Service
 * object is bound as window.Service and the page receives global settings and then the resource
 * data as JSON. showWebPage then replaces the panel's children with either the split pane or the
 * web pane alone. Work moves between the Swing event thread and the JavaFX thread with invokeLater
 * and Platform.runLater. The page can call Service methods, such as opening a UDF source file.
 */
package com.aliyun.odps.studio.intellij.project.ui;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.component.util.TimeUtil;
import com.aliyun.odps.studio.intellij.project.OdpsResourceVirtualFile;
import com.aliyun.odps.studio.intellij.project.WebViewService;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.fileTypes.UnknownFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.apache.commons.lang.StringEscapeUtils;

public class ResourceView extends JPanel {
    private Project project;
    private OdpsResourceVirtualFile resourceVirtualFile;
    private List<Function> overloads;
    private List<String> udfSourceFiles;
    /**
     * Maps keys such as "udfSourceFile1" to full source paths. getResourceData fills it, and
     * previewUdfFile reads it, so a preview key resolves only after the data has been sent.
     */
    private Map<String, String> udfSourceFilesMap = new HashMap<>();
    private boolean showContent;
    /**
     * The page variant is chosen by the IDE theme once, when the view is built.
     */
    private String url = ViewWebView.class.getResource(
            String.format("/html/table/resource_%s.html", UIUtil.isUnderDarcula() ? "black" : "white")).toString();
    private PsiAwareTextEditorProvider provider = new PsiAwareTextEditorProvider();
    /**
     * Written inside an event-thread task in loadText and read by dispose.
     */
    private volatile TextEditor textEditor;
    /**
     * Vertical split with 0.7 of the space for the first component, which is set to the text pane.
     */
    private StudioUI.SplitPane mainPanel = StudioUIManager.getInstance().getUI().createSplitPane(StudioUI.Orientation.VERTICAL, 0.7f);
    private JPanel webPane;
    private JPanel textPane;
    private final JFXPanel jfxPanel = new JFXPanel();

    public ResourceView(Project project, OdpsResourceVirtualFile resourceVirtualFile) {
        super(new BorderLayout());
        this.project = project;
        this.resourceVirtualFile = resourceVirtualFile;
        this.overloads = resourceVirtualFile.getOverloads();
        this.udfSourceFiles = resourceVirtualFile.getUdfSourceFiles();
        this.showContent = resourceVirtualFile.isShowContent();
        creatUI();
    }

    /**
     * Runs on the event thread and clears every child first, so a layout added earlier by loadText
     * is replaced, not doubled.
     */
    public void showWebPage() {
        SwingUtilities.invokeLater(() -> {
            removeAll();
            if (showContent) {
                add(mainPanel.getComponent());
            } else {
                add(webPane);
            }
            validate();
        });
    }

    public void creatUI() {
        webPane = new JPanel();
        webPane.setLayout(new BoxLayout(webPane, BoxLayout.Y_AXIS));
        webPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        webPane.add(jfxPanel, BorderLayout.CENTER);
        webPane.setPreferredSize(new Dimension(0, 0));

        textPane = new JPanel();
        textPane.setLayout(new BoxLayout(textPane, BoxLayout.Y_AXIS));
        textPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        textPane.setPreferredSize(new Dimension(0, 0));

        mainPanel.setFirstComponent(textPane);
        mainPanel.setSecondComponent(webPane);

        // Keeps the JavaFX runtime alive when its last window closes, so later views can still
        // create scenes.
        Platform.setImplicitExit(false);
        // JavaFX scene objects must be created and changed on the JavaFX application thread.
        Platform.runLater(() -> {
            Group root = new Group();
            Scene scene = new Scene(root);
            jfxPanel.setScene(scene);

            WebView webView = new WebView();
            // A fixed starting size is used until the pane's first resize event sets the real
            // size.
            webView.setPrefSize(1500, 1500);
            WebEngine engine = webView.getEngine();
            engine.load(url);
            root.getChildren().add(webView);
            Service service = new Service(engine);

            webPane.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    int width = e.getComponent().getWidth();
                    int height = e.getComponent().getHeight();
                    // The size is read on the Swing side and applied on the JavaFX thread.
                    Platform.runLater(() -> webView.setPrefSize(width, height));
                }
            });

            // once the page has loaded, expose the service to the page's scripts and fill in the data
            engine.getLoadWorker().stateProperty().addListener(
                    (ov, oldState, newState) -> {
                        // Only a finished load is handled; the Service is bound on each load that
                        // reaches SUCCEEDED.
                        if (newState == Worker.State.SUCCEEDED) {
                            JSObject win = (JSObject) engine.executeScript("window");
                            win.setMember("Service", service);
                            service.initEvent();
                            // initEvent runs first, so the page's globals are set before the
                            // resource data is sent.
                            Platform.runLater(service::getResourceData);
                            showWebPage();
                        }
                    }
            );
        });

        if (showContent) {
            loadText();
        }
    }

    /**
     * Runs on the event thread. A file with an unknown type gets an error label in place of an
     * editor.
     */
    public void loadText() {
        EventQueue.invokeLater(() -> {
            VirtualFile file = resourceVirtualFile.getWebVirtualFile();
            if (file.getFileType() instanceof UnknownFileType) {
                textPane.setLayout(new BorderLayout());
                textPane.add(new JLabel(StudioBundle.msg("resource.text.resolve.error")), BorderLayout.CENTER);
            } else {
                textEditor = (TextEditor) provider.createEditor(project, file);
                JComponent sqlView = textEditor.getComponent();
                textPane.add(sqlView);
                add(mainPanel.getComponent());
            }
        });
    }

    /**
     * Removes the resource's local path from the source path; for example, "/a/r.jar" in
     * "/a/r.jar!/x/Y.java" leaves "!/x/Y.java".
     */
    private String extractFilePath(String udfSourceFile) {
        Resource resource = resourceVirtualFile.getResource();
        return udfSourceFile.replace(resource.getLocalPath(), "");
    }

    /**
     * Releases the editor once and nulls both fields, so a second call does nothing.
     */
    public void dispose() {
        if (provider != null && textEditor != null) {
            provider.disposeEditor(textEditor);
            provider = null;
            textEditor = null;
        }
    }

    /**
     * Bound as window.Service, so its public methods can be called from the page's scripts.
     */
    public class Service extends WebViewService {
        public Service(WebEngine engine) {
            super(engine, webPane);
        }

        public void getResourceData() {
            // The true flag keeps insertion order, so the page gets the fields in the order they
            // are put here.
            JSONObject jo = new JSONObject(true);
            Resource resource = resourceVirtualFile.getResource();
            jo.put("Project", resource.getProject());
            jo.put("Name", resource.getName());
            jo.put("Type", resource.getType());
            jo.put("Comment", resource.getComment());
            jo.put("Owner", resource.getOwner());
            jo.put("Created time", TimeUtil.date2formattedDate(resource.getCreationTime()));
            jo.put("Modified time", TimeUtil.date2formattedDate(resource.getLastModifiedTime()));
            jo.put("LocalPath", resource.getLocalPath());
            if (overloads != null) {
                for (int i = 0; i < overloads.size(); i++) {
                    Function function = overloads.get(i);
                    // Keys are 1-based; for example, the second overload with category X becomes
                    // "signature2[category:X]".
                    String key = "signature" + (i + 1) + "[category:" + function.getCategory().toString() + "]";
                    jo.put(key, function.toString());
                }
            }
            if (udfSourceFiles != null) {
                for (int i = 0; i < udfSourceFiles.size(); i++) {
                    String key = "udfSourceFile" + (i + 1);
                    String value = extractFilePath(udfSourceFiles.get(i));
                    // The page sees the shortened path, while the map keeps the full path needed
                    // to open the file.
                    udfSourceFilesMap.put(key, udfSourceFiles.get(i));
                    jo.put(key, value);
                }
            }
            // The JSON is escaped so it can sit inside the single-quoted script literal.
            String script = "showInformation('" + StringEscapeUtils.escapeJavaScript(jo.toJSONString()) + "')";
            Platform.runLater(() -> engine.executeScript(script));
        }

        public void previewUdfFile(String key) {
            VirtualFile vf = VirtualFileManager.getInstance().findFileByUrl("jar://" + udfSourceFilesMap.get(key));
            EventQueue.invokeLater(() -> new OpenFileDescriptor(project, vf).navigateInEditor(project, true));
        }

        @Override
        public void initEvent() {
            // The common events from WebViewService are set up before this view's globals are
            // sent.
            super.initEvent();
            initGlobal();
        }

        private void initGlobal() {
            // Adds the preview icon and a typeMap from resource type to icon path, with dark
            // variants under the dark theme.
            JSONObject jo = super.initCommonGlobal();
            JSONObject map = new JSONObject();
            if (UIUtil.isUnderDarcula()) {
                jo.put("icon1", "../../icons/preview_dark.png");
                map.put("PY", "../../icons/python_dark.png");
                map.put("FILE", "../../icons/file_dark.png");
                map.put("JAR", "../../icons/java_dark.png");
                map.put("ARCHIVE", "../../icons/archive_dark.png");
                map.put("TABLE", "../../icons/table_dark.png");
            } else {
                jo.put("icon1", "../../icons/preview.png");
                map.put("PY", "../../icons/python.png");
                map.put("FILE", "../../icons/file.png");
                map.put("JAR", "../../icons/java.png");
                map.put("ARCHIVE", "../../icons/archive.png");
                map.put("TABLE", "../../icons/table.png");
            }
            jo.put("typeMap", map);
            Platform.runLater(() -> engine.executeScript("initGlobal('" + jo.toJSONString() + "')"));
        }
    }
}
