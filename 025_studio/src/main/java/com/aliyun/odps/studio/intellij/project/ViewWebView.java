/*
 * Shows one ODPS view in a panel: a loading label first, then a vertical split with the view's SQL
 * text in an IntelliJ editor on top and a JavaFX web page below. createUI builds both panes and
 * loads the HTML page on the JavaFX thread. Once the page finishes loading, a Service object is
 * published to its JavaScript as "Service" and getDataTask starts. The view is then fetched in a
 * background task. On success the nested Service stores it in the shared table field, swaps in the
 * split pane, and pushes info and schema JSON into the page. Swing work goes through the AWT event
 * queue and page scripts through Platform.runLater.
 */
package com.aliyun.odps.studio.intellij.project;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.Shard;
import com.aliyun.odps.Table;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.component.util.TimeUtil;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.aliyun.odps.studio.project.explorer.TableDetailRunner;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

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

public class ViewWebView extends JPanel {
    /**
     * The split pane divides space evenly; it replaces infoLabel only after the view has been
     * fetched.
     */
    private StudioUI.SplitPane mainPanel = StudioUIManager.getInstance()
            .getUI().createSplitPane(StudioUI.Orientation.VERTICAL, 0.5f);
    /**
     * Picks the dark or light page variant from the IDE theme when the panel is created.
     */
    private String url = ViewWebView.class.getResource(String.format("/html/table/view_%s.html",
            UIUtil.isUnderDarcula() ? "black" : "white")).toString();
    private JPanel webPane;
    private JPanel textPane;
    private PsiAwareTextEditorProvider provider = new PsiAwareTextEditorProvider();
    /**
     * Volatile because loadSql assigns it on the Swing thread while dispose may read it from
     * another call path.
     */
    private volatile TextEditor textEditor;
    private final JFXPanel jfxPanel = new JFXPanel();
    /**
     * Starts with the "fetching" message; taskFinished and taskError overwrite it when the fetch
     * fails.
     */
    private final JLabel infoLabel = new JLabel(StudioBundle.msg("projectExplorer.tableDetail.view.fetch"));

    private Project project;
    private StudioOdpsProject odpsProject;
    private StudioOdpsTable odpsTable;

    /**
     * Written once the fetch succeeds, before any of the steps that read it are scheduled, so
     * loadSql, getInfo and getSchema all see a non-null table.
     */
    private volatile Table table;


    public ViewWebView(StudioOdpsProject odpsProject, StudioOdpsTable odpsTable,
                       Project project) {
        super(new BorderLayout());
        this.odpsProject = odpsProject;
        this.odpsTable = odpsTable;
        this.project = project;
        createUI();
    }

    private void showWebPage() {
        SwingUtilities.invokeLater(() -> {
            // Removing everything drops infoLabel; validate is needed so the newly added split
            // pane is laid out and painted.
            removeAll();
            add(mainPanel.getComponent());
            validate();
        });
    }

    private void createUI() {
        add(infoLabel);

        webPane = new JPanel();
        webPane.setLayout(new BoxLayout(webPane, BoxLayout.Y_AXIS));
        webPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        webPane.add(jfxPanel, BorderLayout.CENTER);
        // A zero preferred size keeps the web content from pushing the split pane's divider away
        // from the proportion it was created with.
        webPane.setPreferredSize(new Dimension(0, 0));

        textPane = new JPanel();
        textPane.setLayout(new BoxLayout(textPane, BoxLayout.Y_AXIS));
        textPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        textPane.setPreferredSize(new Dimension(0, 0));

        mainPanel.setFirstComponent(textPane);
        mainPanel.setSecondComponent(webPane);

        // Without this, the JavaFX runtime could shut down when its last window closes, and later
        // Platform.runLater calls from other panels would not run.
        javafx.application.Platform.setImplicitExit(false);
        Platform.runLater(() -> {
            Group root = new Group();
            Scene scene = new Scene(root);
            jfxPanel.setScene(scene);

            WebView webView = new WebView();
            // A fixed initial size that the resize listener replaces with the pane's real size on
            // its first resize event.
            webView.setPrefSize(1500, 1500);
            WebEngine engine = webView.getEngine();
            engine.load(url);
            root.getChildren().add(webView);

            Service service = new Service(engine);
            webPane.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // Called on the Swing thread; the JavaFX node is resized on the FX thread.
                    int width = e.getComponent().getWidth();
                    int height = e.getComponent().getHeight();
                    // Width and height are copied into locals first, so the FX lambda does not
                    // read Swing state off the event thread.
                    Platform.runLater(() -> webView.setPrefSize(width, height));
                }
            });
            // Only a SUCCEEDED load binds the bridge and starts the fetch, so page scripts such as
            // showInformation exist before Java calls them.
            engine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
                if (newState == Worker.State.SUCCEEDED) {
                    JSObject win = (JSObject) engine.executeScript("window");
                    win.setMember("Service", service);
                    // The fetch is started from the AWT event queue rather than the FX thread;
                    // getDataTask then moves the network work to a background task.
                    EventQueue.invokeLater(() -> service.getDataTask());
                }
            });
        });
    }

    /**
     * Releases the editor only if loadSql created it and it is still live; nulling the field makes
     * a second call do nothing.
     */
    public void dispose() {
        if (null != textEditor && !textEditor.getEditor().isDisposed()) {
            provider.disposeEditor(textEditor);
            textEditor = null;
        }
    }

    /**
     * Serves as the bridge between the page and the server. It owns the ODPS client and the names
     * of the view to load, and it writes shared state (table, textEditor, infoLabel) back into the
     * enclosing panel.
     */
    public class Service extends WebViewService {
        Odps odps;
        String projectName;
        String name;

        public Service(WebEngine engine) {
            super(engine, webPane);
            // Builds the client from the project's access settings when the panel's JavaFX scene
            // is set up, before the page has loaded.
            this.odps = OdpsUtil.getOdps(odpsProject.getProjectAccess(), false);
            this.projectName = odpsTable.getProject();
            this.name = odpsTable.getName();
        }

        public void getDataTask() {
            StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter(
                    StudioBundle.msg("projectExplorerView.showViewDetail")) {
                @Override
                public void run(ProgressIndicator pi) {
                    Service.this.getViewData();
                }
            });
        }

        /**
         * The listener decides the outcome. A null table means not found: the label shows
         * project.name, e.g. "p1.v1", and the split pane is never shown. A non-null table sets the
         * field and runs the setup steps in order.
         */
        public void getViewData() {
            new TableDetailRunner(odps, projectName, name, new AsyncFinishListener<Table>() {
                @Override
                public void taskFinished(Table t) {
                    if (t == null) {
                        EventQueue.invokeLater(() -> infoLabel.setText(
                                StudioBundle.msg("projectExplorer.tableDetail.tableNotFound",
                                        projectName + "." + name)));
                        // On the not-found path odpsTable.async(true) is called before returning.
                        odpsTable.async(true);
                        return;
                    } else {
                        // Must come before the calls below, since each of them reads this field,
                        // some of them later on other threads.
                        table = t;
                        initEvent();
                        loadSql();
                        showWebPage();
                        getInfo();
                        getSchema();
                    }
                }

                // Server failures only update the label; the panel keeps showing the label instead
                // of the split pane.
                public void taskError(Exception e) {
                    EventQueue.invokeLater(() -> infoLabel.setText(
                            "Fetching table from server error:" + e.getMessage()));
                }
            }).call();
        }

        /**
         * The editor is created on the Swing thread because it builds UI components. It wraps a
         * virtual file named after the view, whose content is the view's SQL text.
         */
        private void loadSql() {
            SwingUtilities.invokeLater(() -> {
                String fileName = odpsTable.getProject() + "." + odpsTable.getName();
                OdpsScriptVirtualFile file =
                        new OdpsScriptVirtualFile(odpsProject, fileName, table.getViewText());
                // Kept in the field so dispose can later release this editor through the same
                // provider.
                textEditor = (TextEditor)provider.createEditor(project, file);
                JComponent sqlView = textEditor.getComponent();
                // BoxLayout grows a child only up to its maximum size, so this cap lets the editor
                // fill the top pane.
                sqlView.setMaximumSize(new Dimension(3000, 3000));
                textPane.add(sqlView);
                System.out.println(textPane.getWidth());
            });
        }

        /**
         * Builds a flat key/value summary of the view and hands it to the page's showInformation
         * function on the FX thread.
         */
        public void getInfo() {
            final Shard sharding = table.getShard();
            List<String> partitions = new ArrayList<>();
            for (Column col : table.getSchema().getPartitionColumns()) {
                partitions.add(col.getName());
            }

            // Passing true makes fastjson keep insertion order, so the page receives the keys in
            // the order they are put below.
            JSONObject jo = new JSONObject(true);
            jo.put("Project", table.getProject());
            jo.put("Name", table.getName());
            jo.put("Comments", table.getComment());
            jo.put("Owner", table.getOwner());
            jo.put("Created time", TimeUtil.date2formatedDate(table.getCreatedTime()));
            jo.put("Meta Modified time", TimeUtil.date2formatedDate(table.getLastMetaModifiedTime()));
            jo.put("Data Modified time", TimeUtil.date2formatedDate(table.getLastDataModifiedTime()));
            jo.put("size", String.valueOf(table.getSize()));
            jo.put("Physical size", String.valueOf(table.getPhysicalSize()));
            // Both shard entries become empty strings when the view has no shard information.
            jo.put("Sharding", sharding == null ? "" : String.valueOf(sharding.getShardNum()));
            jo.put("Sharding columns", sharding == null ? "" : StringUtil.join(", ", sharding.getSortColumnNames()));

            // The JSON is escaped so that quotes and backslashes in comments or names cannot end
            // the single-quoted JavaScript string early.
            String script = "showInformation('" + StringEscapeUtils.escapeJavaScript(jo.toJSONString()) + "')";
            Platform.runLater(() -> engine.executeScript(script));
        }

        private void getSchema() {
            List<Column> columnList = table.getSchema().getColumns();
            List<Column> partitionList = table.getSchema().getPartitionColumns();
            // Partition columns are appended after the regular columns. For example, columns a and
            // b plus partition ds reach the page as a, b, ds.
            columnList.addAll(partitionList);
            JSONArray json = new JSONArray();
            for (Column col : columnList) {
                JSONObject jo = new JSONObject(true);
                jo.put("name", col.getName());
                jo.put("type", col.getTypeInfo().getTypeName());
                jo.put("comments", col.getComment());
                json.add(jo);
            }
            String script = "showSchema('" + StringEscapeUtils.escapeJavaScript(json.toJSONString()) + "')";
            System.out.println("run script:" + script);

            Platform.runLater(() -> engine.executeScript(script));
        }

        /**
         * Extends the shared global labels with the two tab captions this page uses, then sends
         * them to the page's initGlobal.
         */
        private void initGlobal() {
            JSONObject jo = super.initCommonGlobal();
            jo.put("webview.view.tab.info", StudioBundle.msg("webview.view.tab.info"));
            jo.put("webview.view.tab.scheme", StudioBundle.msg("webview.view.tab.scheme"));
            Platform.runLater(() -> engine.executeScript("initGlobal('" + jo.toJSONString() + "')"));
        }

        /**
         * Runs the common event setup first, then adds the page-specific globals.
         */
        @Override
        public void initEvent() {
            super.initEvent();
            initGlobal();
        }
    }
}
