/*
 * Builds a panel where a web form, loaded into a JavaFX WebView embedded in Swing, collects a
 * table definition and turns it into CREATE TABLE DDL that is shown in an editable script editor
 * and can be run against the project. Once the page loads, the inner Service is exposed to the
 * page's JavaScript as window.Service, so the page calls back into generateDDL with the form
 * contents. The DDL is assembled in the shared script buffer, and showEditorContent places it in a
 * fresh editor. The execute button runs the editor's current text as a SQL task on a worker
 * thread, reports the outcome to the page and then refreshes table metadata in the background.
 * Work is split across three threads: the JavaFX thread drives the engine, the Swing EventQueue
 * owns the components, and a plain thread waits for the task.
 */
package com.aliyun.odps.studio.intellij.project.ui;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.Task;
import com.aliyun.odps.compiler.StringLiteral;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.ResourceEditorUtil;
import com.aliyun.odps.studio.intellij.project.WebViewService;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.aliyun.odps.studio.intellij.script.ScriptSubmitProcessHandler;
import com.aliyun.odps.studio.job.odps.OdpsEx;
import com.aliyun.odps.studio.job.odps.util.OdpsExUtil;
import com.aliyun.odps.studio.project.odps.EmptyStudioTable;
import com.aliyun.odps.studio.project.odps.StudioOdps;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;
import com.aliyun.odps.task.SQLTask;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import netscape.javascript.JSObject;

import org.apache.commons.lang.StringEscapeUtils;

public class CreateTableEditorPanel extends JPanel {
    /**
     * Used by generateDDL when the page leaves the lifecycle empty, which yields " LIFECYCLE 31"
     * in the statement.
     */
    private static final String DEFAULT_TABLE_LIFECYCLE = "31";

    /**
     * A vertical split: the web form is the first component, and the generate button plus the DDL
     * editor form the second.
     */
    private StudioUI.SplitPane mainPanel =
            StudioUIManager.getInstance().getUI()
                    .createNativeSplitPane(StudioUI.Orientation.VERTICAL, 0.6f);
    /**
     * Shown alone until the page finishes loading; showWebUI then removes it and lays out the real
     * panes.
     */
    private final JLabel infoLabel = new JLabel("Loading...");
    private JPanel webPane;
    private JPanel textPane;
    private JPanel executePane;
    /**
     * Disabled while a submission is running and re-enabled on every exit path of runScript.
     */
    JButton exeBtn = new JButton(StudioBundle.msg("table.editor.button.text.btn4"));
    JButton copyBtn = new JButton(StudioBundle.msg("table.editor.button.text.btn3"));
    JButton btn1 = new JButton(StudioBundle.msg("table.editor.create.button.text.btn1"));
    private PsiAwareTextEditorProvider provider = new PsiAwareTextEditorProvider();
    /**
     * Replaced on the EventQueue by showEditorContent and read by the button handlers; volatile so
     * that a newly created editor is visible across threads.
     */
    private volatile TextEditor createEditor;
    /**
     * Holds the generated DDL. It is filled by generateDDL when the page calls in, and cleared by
     * the submit thread; StringBuffer is synchronized, which suits that cross-thread use.
     */
    private StringBuffer script = new StringBuffer();
    private final JFXPanel jfxPanel = new JFXPanel();
    String url;
    private StudioOdpsProject odpsProject;
    private Project project;
    private Service service;

    public CreateTableEditorPanel(Project project, StudioOdpsProject odpsProject) {
        super(new BorderLayout());
        this.setPreferredSize(new Dimension(650, 600));
        this.project = project;
        this.odpsProject = odpsProject;
        // Picks the dark or white variant of the page to match the current IDE theme, and resolves
        // it as a classpath resource.
        this.url = TableEditorPanel.class.getResource(String.format("/html/editor/createEditor_%s.html", UIUtil.isUnderDarcula() ? "black" : "white")).toString();
        createUI();
    }

    public void createUI() {
        // Shows the loading label straight away; the JavaFX scene is built later on the FX thread.
        this.add(infoLabel);
        webPane = new JPanel();
        webPane.setLayout(new BoxLayout(webPane, BoxLayout.Y_AXIS));
        webPane.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        webPane.add(jfxPanel, BorderLayout.CENTER);
        // A zero preferred size lets the split pane, not the content, decide how large each side
        // is.
        webPane.setPreferredSize(new Dimension(0, 0));
        textPane = new JPanel();
        textPane.setLayout(new BoxLayout(textPane, BoxLayout.Y_AXIS));
        textPane.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // Stays hidden until showEditorContent adds an editor and calls revalidateUI(true).
        textPane.setVisible(false);
        textPane.setPreferredSize(new Dimension(0, 0));
        // Disables the button before submitting so a second click cannot start another run.
        // service is only assigned once initJFXPanel's FX runnable has executed.
        exeBtn.addActionListener(e -> {
            disableExeBtn();
            service.runScript();
        });
        copyBtn.addActionListener(e -> {
            service.copy(createEditor.getEditor().getDocument().getText());
            StudioUIManager.getInstance().getUI().showInfoMessage(StudioBundle.msg("table.editor.copy.content"), StudioBundle.msg("table.editor.copy.title"));
        });
        // Asks the page to run its generateDDL(), which gathers the form and calls back into
        // Service.generateDDL with JSON.
        btn1.addActionListener(e -> {
            service.callScriptGenerate();
        });
        exeBtn.setPreferredSize(new Dimension(100, 25));
        copyBtn.setPreferredSize(new Dimension(150, 25));
        btn1.setPreferredSize(new Dimension(150, 25));
        executePane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        executePane.add(copyBtn);
        executePane.add(exeBtn);
        JPanel secondPane = new JPanel();
        secondPane.setLayout(new BoxLayout(secondPane, BoxLayout.Y_AXIS));
        secondPane.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        secondPane.setPreferredSize(new Dimension(0, 0));

        JPanel btnPane = new JPanel();
        btnPane.setLayout(new BoxLayout(btnPane, BoxLayout.X_AXIS));
        btnPane.add(btn1);
        btnPane.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        textPane.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        secondPane.add(btnPane);
        secondPane.add(textPane);
        mainPanel.setFirstComponent(webPane);
        mainPanel.setSecondComponent(secondPane);
        initJFXPanel();
    }

    private void initJFXPanel() {
        // Keeps the JavaFX runtime alive when its last window closes; otherwise closing an
        // embedding could stop it, and later Platform.runLater calls would never run.
        Platform.setImplicitExit(false);
        // Scene, WebView and engine must be created on the FX application thread, so the whole
        // setup runs there.
        Platform.runLater(() -> {
            Group root = new Group();
            Scene scene = new Scene(root);
            jfxPanel.setScene(scene);
            WebView webView = new WebView();
            webView.setPrefSize(650, 550);
            WebEngine engine = webView.getEngine();
            engine.load(url);
            root.getChildren().add(webView);
            // The Service is created here, on the FX thread, around the engine and webPane.
            this.service = new Service(engine, webPane);
            // Keeps the WebView filling webPane. This listener is added from the FX thread, but
            // resize events arrive on the EventQueue, so the new size is handed back to the FX thread.
            webPane.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    int width = e.getComponent().getWidth();
                    int height = e.getComponent().getHeight();
                    Platform.runLater(() -> webView.setPrefSize(width, height));
                }
            });
            // When the page load succeeds, the service is published as window.Service for the
            // page's scripts, initEvent pushes the type list and labels, and the Swing layout
            // switches from the loading label to the web UI.
            engine.getLoadWorker().stateProperty().addListener(
                    (observable, oldState, newState) -> {
                        if (newState == Worker.State.SUCCEEDED) {
                            JSObject win = (JSObject) engine.executeScript("window");
                            win.setMember("Service", this.service);
                            this.service.initEvent();
                            EventQueue.invokeLater(this::showWebUI);
                        }
                    }
            );
        });
    }

    /**
     * Shows or hides the DDL editor pane and lays out again so the split pane picks up the change.
     */
    private void revalidateUI(boolean showDDL) {
        this.textPane.setVisible(showDDL);
        this.textPane.validate();
        this.validate();
    }

    /**
     * Posted to the EventQueue because runScript's worker thread also toggles the button.
     */
    private void disableExeBtn() {
        EventQueue.invokeLater(() -> {
            this.exeBtn.setEnabled(false);
            revalidate();
        });
    }

    private void enableExeBtn() {
        EventQueue.invokeLater(() -> {
            this.exeBtn.setEnabled(true);
            revalidate();
        });
    }

    /**
     * Runs on the EventQueue, since callers include page callbacks on the FX thread. It wraps the
     * content in an in-memory writable script file named after the project, disposes any previous
     * editor that is still alive so it does not linger, and installs the new editor.
     */
    private void showEditorContent(String content) {
        EventQueue.invokeLater(() -> {
            textPane.removeAll();
            String fileName = odpsProject.getProject();
            OdpsScriptVirtualFile file = new OdpsScriptVirtualFile(odpsProject, fileName, content);
            file.setWritable(true);
            if (createEditor != null && !createEditor.getEditor().isDisposed()) {
                provider.disposeEditor(createEditor);
            }
            createEditor = (TextEditor) provider.createEditor(project, file);
            textPane.add(createEditor.getComponent());
            textPane.setBorder(BorderFactory.createTitledBorder(""));
            revalidateUI(true);
        });
    }

    /**
     * Replaces the loading label with the split pane in the centre and the copy and execute
     * buttons at the bottom. It seeds the editor from script, which is empty at first.
     */
    private void showWebUI() {
        this.removeAll();
        showEditorContent(script.toString());
        this.add(mainPanel.getComponent(), BorderLayout.CENTER);
        this.add(executePane, BorderLayout.SOUTH);
        this.validate();
    }

    /**
     * Returns the names of the listed column types in the enum's declaration order; any other
     * OdpsType constant falls through the switch and is left out of the page's type choices.
     */
    private JSONArray getOdpsType(){
        JSONArray array = new JSONArray();
        for(OdpsType type : OdpsType.values()){
            switch (type){
                case BIGINT:
                case DOUBLE:
                case BOOLEAN:
                case DATETIME:
                case STRING:
                case DECIMAL:
                case MAP:
                case ARRAY:
                case TINYINT:
                case SMALLINT:
                case INT:
                case FLOAT:
                case VARCHAR:
                case TIMESTAMP:
                case BINARY:
                case STRUCT:
                    array.add(type.toString());
                    break;
            }
        }
        return array;
    }

    /**
     * The object the page's JavaScript reaches as window.Service; its public methods are the entry
     * points the page can call.
     */
    public class Service extends WebViewService {
        OdpsEx odps;
        String projectName;

        public Service(WebEngine engine, JPanel refer) {
            super(engine, refer);
            // Builds the client for this project, honouring the project's local-run flag.
            this.odps = OdpsExUtil.getOdpsEx(odpsProject, odpsProject.isLocalRun());
            this.projectName = odpsProject.getProject();
        }

        public void runScript() {
            // Opens the page's modal first; every later path closes the run with showResult.
            Platform.runLater(() -> engine.executeScript("openModal()"));
            // Runs what is in the editor now, including any hand edits, rather than the script
            // buffer.
            String ddl = createEditor.getEditor().getDocument().getText();
            // Blank or whitespace-only DDL is reported on the page, and the button is re-enabled
            // without submitting anything.
            if (ddl.trim().length() == 0) {
                Platform.runLater(() -> engine.executeScript("showResult('" + StudioBundle.msg("table.editor.tip2.invalid.generate") + "')"));
                enableExeBtn();
                return;
            }
            // Submission runs on its own thread because waitForSuccess blocks until the instance
            // ends.
            new Thread(() -> {
                Task task = new SQLTask();
                ((SQLTask) task).setQuery(ddl);
                task.setName(StudioBundle.msg("table.editor.task.name"));
                task.setComment(StudioBundle.msg("table.editor.task.comment"));
                // Submits in script mode with the odps2 type system enabled, so the newer column
                // types in the form are accepted.
                task.setProperty("settings", "{\"odps.sql.submit.mode\":\"script\", \"odps.sql.type.system.odps2\":\"true\"}");
                try {
                    // waitForSuccess throws when the instance fails, and the catch below reports
                    // that to the page.
                    odps.instances().create(odps.getDefaultProject(), task, 1, "", StudioBundle.msg("table.editor.task.name")).waitForSuccess();
                } catch (Exception e) {
                    // The message is escaped because it is placed inside a single-quoted
                    // JavaScript literal.
                    Platform.runLater(() -> engine.executeScript("showResult('" + StringEscapeUtils.escapeJavaScript(e.getLocalizedMessage()) + "')"));
                    script.setLength(0);
                    enableExeBtn();
                    return;
                }
                Platform.runLater(() -> engine.executeScript("showResult('" + StudioBundle.msg("table.editor.task.result.success") + "')"));
                enableExeBtn();
                script.setLength(0);

                // Metadata is refreshed only after a successful run, and it uses the DDL that was
                // executed.
                refreshMeta(ddl);
            }).start();
        }

        /**
         * Finds the tables named in the DDL and does nothing if there are none. In local run it
         * only notifies listeners. Otherwise it starts every table's async fetch first and then
         * waits on each future, so the fetches overlap; a failed fetch is logged and the rest
         * still complete.
         */
        private void refreshMeta(String script) {
            StudioTaskManager.getInstance().runBackgroundTask(
                    new BackgroundTaskAdapter(StudioBundle.msg("odps.script.meta.sync")) {
                        @Override
                        public void run(ProgressIndicator progressIndicator) {
                            List<EmptyStudioTable> tablesToSync =
                                    ResourceEditorUtil.findTablesInDdlStatament(project, script, odpsProject);
                            if (CollectionsUtil.isEmpty(tablesToSync)) {
                                return;
                            }
                            StudioOdps odps = odpsProject.getMeta();
                            if (odpsProject.isLocalRun()) {
                                for (EmptyStudioTable table : tablesToSync) {
                                    odps.notifyListener(table, false);
                                }
                            } else {
                                List<Future> futureList = new ArrayList<>();
                                for (EmptyStudioTable table : tablesToSync) {
                                    futureList.add(new StudioOdpsTable(table, odps).async(true, null));
                                }
                                for (Future future : futureList) {
                                    try {
                                        future.get();
                                    } catch (Exception e) {
                                        StudioManager.getInstance().getStudioLogger()
                                                .warn(ScriptSubmitProcessHandler.class,
                                                        "get meta result exception", e);
                                    }
                                }
                            }
                        }
                    });
        }

        private void callScriptGenerate() {
            Platform.runLater(() -> engine.executeScript("generateDDL()"));
        }

        /**
         * Expects a three-element array: [0] holds table name, comment and lifecycle; [1] holds
         * columns; [2] holds partition columns, where each column object has name, type and
         * comment keys. For example, table "t1" with an empty comment and lifecycle and one column
         * id BIGINT gives "CREATE TABLE IF NOT EXISTS `proj`.`t1` (\n  `id` BIGINT)\n LIFECYCLE
         * 31;".
         */
        public void generateDDL(String jsons) {
            // An empty payload leaves the existing script and editor untouched.
            if (jsons.length() == 0) {
                return;
            }
            // Clears the buffer so each generation replaces the previous DDL instead of appending
            // to it.
            script.setLength(0);
            JSONArray array = JSONArray.parseArray(jsons);
            JSONArray tableArray = array.getJSONArray(0);
            JSONArray commonColumn = array.getJSONArray(1);
            JSONArray partitionColumn = array.getJSONArray(2);
            script.append("CREATE TABLE IF NOT EXISTS `");
            script.append(odpsProject.getProject()).append("`.`").append(tableArray.getString(0)).append("` (\n");
            generateColumn(commonColumn);
            script.append(")\n");
            String tableComment = tableArray.getString(1);
            if (tableComment != null && !tableComment.isEmpty()) {
                // Comments go through StringLiteral.toLiteralString for quoting, while names are
                // only wrapped in backticks.
                script.append(" COMMENT ").append(StringLiteral.toLiteralString(tableComment)).append("\n");
            }
            // The PARTITIONED BY clause appears only when the page sent at least one partition
            // column.
            if (partitionColumn.size() > 0) {
                script.append("PARTITIONED BY ( \n");
                generateColumn(partitionColumn);
                script.append(")\n");
            }
            String tableLife = tableArray.getString(2);
            if (tableLife == null || tableLife.isEmpty()) {
                tableLife = DEFAULT_TABLE_LIFECYCLE;
            }
            script.append(" LIFECYCLE " + tableLife);

            script.append(";");
            showEditorContent(script.toString());
        }

        /**
         * Appends columns to the shared buffer, writing ",\n" before every column except the first
         * so there is no trailing comma; an empty array appends nothing.
         */
        private void generateColumn(JSONArray commonColumn) {
            boolean first = true;
            for (Object column : commonColumn) {
                if (first) {
                    first = false;
                } else {
                    script.append(',').append('\n');
                }
                JSONObject map = (JSONObject) column;
                script.append("  `").append(map.get("name").toString()).append("` ");
                script.append(map.get("type").toString());
                // Every column object must carry a comment key; an empty comment adds no COMMENT
                // clause.
                String comment = map.get("comment").toString();
                if (comment != null && !comment.isEmpty()) {
                    comment = StringLiteral.toLiteralString(comment);
                    script.append(" COMMENT ").append(comment);
                }
            }
        }

        @Override
        public void initEvent() {
            super.initEvent();
            // Runs after the base setup so the page receives the type list and labels once its
            // events are wired.
            initGlobal();
        }

        /**
         * Builds an ordered JSON object with the selectable types, the add-column label and icon
         * paths relative to the page for the current theme, then passes it to the page's
         * initGlobal as one single-quoted string.
         */
        private void initGlobal() {
            JSONObject jo = new JSONObject(true);
            JSONArray array = getOdpsType();
            jo.put("typeArray", array);
            jo.put("addOne", StudioBundle.msg("table.editor.column.add.text"));
            if (UIUtil.isUnderDarcula()) {
                jo.put("icon2", "../../icons/cancel_dark.png");
                jo.put("icon3", "../../icons/check0_dark.png");
                jo.put("icon4", "../../icons/check1_dark.png");
            } else {
                jo.put("icon2", "../../icons/cancel.png");
                jo.put("icon3", "../../icons/check0.png");
                jo.put("icon4", "../../icons/check1.png");
            }
            Platform.runLater(() -> engine.executeScript("initGlobal('" + jo.toJSONString() + "')"));
        }

    }
}
