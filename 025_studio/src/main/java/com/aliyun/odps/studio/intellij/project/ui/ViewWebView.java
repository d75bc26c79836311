/*
 * Shows a table view's details: its SQL text in an editor above an embedded JavaFX web page that
 * lists the view's information and schema. The panel first shows only a "fetching" label. On the
 * JavaFX thread it loads an HTML page. Once the page finishes loading, a Service object is exposed
 * to the page's JavaScript and a background task fetches the table metadata. On success, the
 * fetched Table is kept in a shared field, the view SQL is loaded into the editor, the label is
 * swapped for the split pane, and info and schema JSON are pushed into the page through script
 * calls. Swing work goes through the event queue and engine calls through Platform.runLater.
 */
package com.aliyun.odps.studio.intellij.project.ui;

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
import com.aliyun.odps.studio.intellij.project.WebViewService;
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

    private StudioUI.SplitPane mainPanel = StudioUIManager.getInstance().getUI().createSplitPane(StudioUI.Orientation.VERTICAL, 0.5f);

    /**
     * Chooses the dark or light page template from the current IDE theme when the panel is built;
     * the result does not follow later theme changes.
     */
    private String url = ViewWebView.class.getResource(String.format("/html/table/view_%s.html", UIUtil.isUnderDarcula() ? "black" : "white")).toString();
    private JPanel webPane;
    private JPanel textPane;

    private PsiAwareTextEditorProvider provider = new PsiAwareTextEditorProvider();
    /**
     * Volatile because it is assigned on the event thread in loadSql and read in dispose, possibly
     * from another thread.
     */
    private volatile TextEditor textEditor;

    private final JFXPanel jfxPanel = new JFXPanel();
    private final JLabel infoLabel = new JLabel(StudioBundle.msg("projectExplorer.tableDetail.view.fetch"));

    private Project project;
    private StudioOdpsProject odpsProject;
    private StudioOdpsTable odpsTable;
    /**
     * Volatile because it is written on the background fetch thread and later read on the event
     * and JavaFX threads by loadSql, getInfo and getSchema.
     */
    private volatile Table table;

    public ViewWebView(StudioOdpsProject odpsProject, StudioOdpsTable odpsTable, Project project) {
        super(new BorderLayout());
        this.odpsProject = odpsProject;
        this.odpsTable = odpsTable;
        this.project = project;
        createUI();
    }

    /**
     * Runs on the event thread because Swing components may only be changed there; validate is
     * needed after removeAll/add, or the new split pane is not laid out.
     */
    private void showWebPage(){
        SwingUtilities.invokeLater(()->{
            removeAll();
            add(mainPanel.getComponent());
            validate();
        });
    }

    private void createUI(){
        add(infoLabel);
        webPane = new JPanel();
        webPane.setLayout(new BoxLayout(webPane, BoxLayout.Y_AXIS));
        webPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        webPane.add(jfxPanel, BorderLayout.CENTER);

        // A zero preferred size keeps the web pane's content from pushing the split divider away
        // from its configured position.
        webPane.setPreferredSize(new Dimension(0, 0));

        textPane = new JPanel();
        textPane.setLayout(new BoxLayout(textPane, BoxLayout.Y_AXIS));
        textPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        textPane.setPreferredSize(new Dimension(0, 0));

        mainPanel.setFirstComponent(textPane);
        mainPanel.setSecondComponent(webPane);

        // Keeps the JavaFX runtime alive after its last window closes, so web views created later
        // in the same session still work.
        Platform.setImplicitExit(false);

        // JavaFX scene and WebView objects must be created on the JavaFX application thread, so
        // the whole page setup is queued there.
        Platform.runLater(()->{
            Group root = new Group();
            Scene scene = new Scene(root);
            jfxPanel.setScene(scene);

            WebView webView = new WebView();
            // A fixed starting size, used until the first resize event of the web pane sets the
            // real size.
            webView.setPrefSize(1500, 1500);
            final WebEngine engine = webView.getEngine();
            engine.load(url);
            root.getChildren().add(webView);
            final Service service = new Service(engine);

            // Sizes are read on the Swing side, and the new preferred size is applied on the
            // JavaFX thread, which owns the WebView.
            webPane.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    int width = e.getComponent().getWidth();
                    int height = e.getComponent().getHeight();
                    Platform.runLater(() -> webView.setPrefSize(width, height));
                }
            });

            // The listener sees every load-state change, but only SUCCEEDED exposes the bridge,
            // because the page's window object exists only after loading. The fetch is then
            // started from the event thread.
            engine.getLoadWorker().stateProperty().addListener((observable, oldState, newState)->{
                if(newState == Worker.State.SUCCEEDED){
                    JSObject win = (JSObject) engine.executeScript("window");
                    win.setMember("Service", service);
                    EventQueue.invokeLater(service::getDataTask);
                }
            });
        });
    }

    /**
     * Safe to call more than once: the editor is released only if it exists and is not yet
     * disposed, and the field is cleared afterwards. Before loadSql has run, this does nothing.
     */
    public void dispose(){
        if (null != textEditor && !textEditor.getEditor().isDisposed()) {
            provider.disposeEditor(textEditor);
            textEditor = null;
        }
    }

    /**
     * Bridge object that the page script reaches as "Service". It captures the client, project
     * name and table name when it is built, and then uses them in every fetch.
     */
    public class Service extends WebViewService {
        Odps odps;
        String projectName;
        String name;
        public Service(WebEngine engine) {
            super(engine, webPane);
            odps = OdpsUtil.getOdps(odpsProject.getProjectAccess(), false);
            projectName = odpsTable.getProject();
            name = odpsTable.getName();
        }

        /**
         * Wraps the fetch in a named background task, so the metadata request does not block the
         * event thread.
         */
        public void getDataTask(){
            StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter(StudioBundle.msg("projectExplorerView.showViewDetail")) {
                @Override
                public void run(ProgressIndicator pi) {
                    getViewData();
                }
            });
        }

        /**
         * Runs the detail request synchronously on the calling background thread through call().
         * The listener handles the three outcomes: table found, table missing (null), or error. In
         * the last two cases only the label text changes, and the page is never shown.
         */
        public void getViewData(){
           new TableDetailRunner(odps, projectName, name, new AsyncFinishListener<Table>() {
                @Override
                public void taskFinished(Table t) {
                    if(t == null){
                        EventQueue.invokeLater(()->infoLabel.setText(StudioBundle.msg(
                                "projectExplorer.tableDetail.tableNotFound",projectName+"."+name)));
                        odpsTable.async(true);
                        return;
                    }
                    // The table must be stored before the steps below, because each of them reads
                    // it. initEvent comes first so its page globals are queued on the JavaFX
                    // thread before the info and schema scripts. Platform.runLater runs tasks in
                    // the order they were submitted.
                    table = t;
                    initEvent();
                    loadSql();
                    showWebPage();
                    getInfo();
                    getSchema();
                }
                @Override
                public void taskError(Exception e) {
                    EventQueue.invokeLater(()->infoLabel.setText("Fetching table from server error:" + e.getMessage()));
                }
            }).call();
        }

        /**
         * The view's SQL is wrapped in a virtual script file named "project.name" and opened in a
         * real IDE editor. Creating the editor touches Swing, so it runs on the event thread. The
         * large maximum size lets the vertical BoxLayout stretch the editor to fill the text pane.
         */
        private void loadSql(){
            SwingUtilities.invokeLater(()-> {
                String fileName = odpsTable.getProject() + "." + odpsTable.getName();
                OdpsScriptVirtualFile file = new OdpsScriptVirtualFile(
                        odpsProject, fileName, table.getViewText());
                textEditor = (TextEditor) provider.createEditor(project, file);

                JComponent sqlView = textEditor.getComponent();
                sqlView.setMaximumSize(new Dimension(3000, 3000));

                textPane.add(sqlView);
                System.out.println(textPane.getWidth());
            });
        }

        /**
         * Builds an ordered JSON object (the true flag keeps insertion order), so the page lists
         * the fields in this order. A missing shard gives empty strings for both sharding fields.
         * escapeJavaScript makes the JSON fit inside the single-quoted script literal; for
         * example, a comment containing it's becomes it\'s.
         */
        public void getInfo(){
            Shard sharding = table.getShard();

            List<String> partitions = new ArrayList<>();
            for (Column col: table.getSchema().getPartitionColumns()) {
                partitions.add(col.getName());
            }

            JSONObject jo = new JSONObject(true);
            jo.put("Project", table.getProject());
            jo.put("Name", table.getName());
            jo.put("Comments", table.getComment());
            jo.put("Owner", table.getOwner());
            jo.put("Created time", TimeUtil.date2formattedDate(table.getCreatedTime()));
            jo.put("Meta Modified time", TimeUtil.date2formattedDate(table.getLastMetaModifiedTime()));
            jo.put("Data Modified time", TimeUtil.date2formattedDate(table.getLastDataModifiedTime()));
            jo.put("size", String.valueOf(table.getSize()));// the unit is byte.
            jo.put("Physical size", String.valueOf(table.getPhysicalSize()));// the unit is byte.
            jo.put("Sharding", sharding == null ? "" :
                    String.valueOf(sharding.getShardNum()));
            jo.put("Sharding columns", sharding == null ? "" :
                    StringUtil.join(", ", sharding.getSortColumnNames()));

            String script = "showInformation('" + StringEscapeUtils.escapeJavaScript(jo.toJSONString()) + "')";
            Platform.runLater(()->engine.executeScript(script));
        }

        /**
         * Sends data columns followed by partition columns, each as a name, type and comments
         * entry, to the page's showSchema function.
         */
        private void getSchema(){
            List<Column> columnList = table.getSchema().getColumns();
            List<Column> partitionList = table.getSchema().getPartitionColumns();
            columnList.addAll(partitionList);
            JSONArray json = new JSONArray();
            for (Column col: columnList) {
                JSONObject jo = new JSONObject(true);
                jo.put("name", col.getName());
                jo.put("type", col.getTypeInfo().getTypeName());
                jo.put("comments", col.getComment());
                json.add(jo);
            }
            String script = "showSchema('" + StringEscapeUtils.escapeJavaScript(json.toJSONString()) + "')";
            System.out.println("run script:" + script);
            Platform.runLater(()->engine.executeScript(script));
        }

        /**
         * Adds the two tab labels to the base class's common globals and hands the JSON to the
         * page's initGlobal function on the JavaFX thread.
         */
        private void initGlobal(){
            JSONObject jo = super.initCommonGlobal();
            jo.put("webview.view.tab.info", StudioBundle.msg("webview.view.tab.info"));
            jo.put("webview.view.tab.scheme", StudioBundle.msg("webview.view.tab.scheme"));
            Platform.runLater(()->engine.executeScript("initGlobal('" + jo.toJSONString() + "')"));
        }

        @Override
        public void initEvent() {
            super.initEvent();
            initGlobal();
        }
    }

}
