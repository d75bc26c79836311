/*
 * Shows one ODPS table in an editor panel: an embedded JavaFX web page displays the table's name,
 * comment, lifecycle and columns, and a lower pane holds SQL in IDE text editors. The constructor
 * builds the Swing layout, then the JavaFX thread loads a theme-specific HTML page. Each time a
 * load succeeds, the inner Service is exposed to the page's JavaScript as "Service", global
 * settings are pushed, and table metadata (local or remote) is fetched and sent to the page. Edits
 * from the page come back as JSON and become ALTER statements in the alter editor; the execute
 * button submits that text as an SQL task on a new thread. Work moves between the Swing event
 * thread (EventQueue.invokeLater) and the JavaFX thread (Platform.runLater), which is why the
 * editor and table fields are volatile.
 */
package com.aliyun.odps.studio.intellij.project.ui;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.Task;
import com.aliyun.odps.compiler.StringLiteral;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.project.WebViewService;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.aliyun.odps.studio.job.odps.OdpsEx;
import com.aliyun.odps.studio.job.odps.util.OdpsExUtil;
import com.aliyun.odps.studio.project.explorer.TableDetailRunner;
import com.aliyun.odps.studio.project.explorer.localrun.LocalTable;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;
import com.aliyun.odps.task.SQLTask;
import com.intellij.openapi.editor.Editor;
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
import java.io.IOException;
import java.util.List;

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
import javax.swing.JLabel;
import javax.swing.JPanel;

import netscape.javascript.JSObject;

import org.apache.commons.lang.StringEscapeUtils;

public class TableEditorPanel extends JPanel {

    /**
     * Vertical split with the web page on top and the button row plus editor below, split at 0.7;
     * it is added to this panel only when showWebUI runs.
     */
    private StudioUI.SplitPane mainPanel =
        StudioUIManager.getInstance().getUI().createNativeSplitPane(StudioUI.Orientation.VERTICAL, 0.7f);
    /**
     * Until metadata arrives this label is the panel's only content; getData rewrites it for views
     * and missing tables, and showWebUI removes it.
     */
    private final JLabel infoLabel = new JLabel(StudioBundle.msg("projectExplorer.tableDetail.table.fetch"));
    /**
     * Holds the JFXPanel; its resize listener, added in initJFXPanel, keeps the WebView the same
     * size as this pane.
     */
    private JPanel webPane;
    /**
     * Hosts whichever editor was built last (alter, create or select); it stays hidden until
     * revalidateUI(true) runs.
     */
    private JPanel textPane;
    private JPanel executePane;
    /**
     * Disabled on click and by createDDL; re-enabled by runScript when it finishes or rejects
     * empty text, and by generateDDL.
     */
    JButton exeBtn = new JButton(StudioBundle.msg("table.editor.button.text.btn4"));
    JButton copyBtn = new JButton(StudioBundle.msg("table.editor.button.text.btn3"));
    JButton btn1 = new JButton(StudioBundle.msg("table.editor.button.text.btn1"));
    JButton btn2 = new JButton(StudioBundle.msg("table.editor.button.text.btn2"));

    /**
     * One provider creates and disposes every TextEditor this panel shows.
     */
    private PsiAwareTextEditorProvider provider = new PsiAwareTextEditorProvider();
    /**
     * Volatile because the editors are written inside EventQueue tasks and read from listeners and
     * from Service methods.
     */
    private volatile TextEditor alterEditor;
    private volatile TextEditor createEditor;
    private volatile TextEditor selectEditor;
    /**
     * Collects the ALTER statements built by generateDDL; it is cleared at the start of each
     * generation and after each execution attempt.
     */
    private StringBuffer script = new StringBuffer();
    private final JFXPanel jfxPanel = new JFXPanel();
    /**
     * Page address resolved in the constructor; reload loads it again.
     */
    String url;

    private StudioOdpsProject odpsProject;
    private StudioOdpsTable odpsTable;
    private Project project;
    /**
     * Remote table metadata stored by getData; createDDL reads it to build CREATE TABLE text.
     */
    private volatile Table table;
    private LocalTable localTable;
    /**
     * Assigned on the JavaFX thread once the scene is built; the button listeners and the page all
     * work through this object.
     */
    private Service service;
    /**
     * Chooses the editor the copy button reads: 1 means the alter editor, 2 the create editor.
     */
    private volatile int editorIndex = 1;
    /**
     * The resource lookup picks editor_black.html under the Darcula theme and editor_white.html
     * otherwise; toString is called on the lookup result directly, so the file must be on the
     * classpath.
     */
    public TableEditorPanel(Project project, StudioOdpsProject odpsProject, StudioOdpsTable odpsTable) {
        super(new BorderLayout());
        setPreferredSize(new Dimension(650, 600));
        this.project = project;
        this.odpsProject = odpsProject;
        this.odpsTable = odpsTable;
        url = TableEditorPanel.class
            .getResource(String.format("/html/editor/editor_%s.html", UIUtil.isUnderDarcula()?"black":"white")).toString();
        createUI();
    }

    /**
     * Builds the Swing parts but leaves mainPanel off the panel; showWebUI swaps it in after the
     * metadata check passes.
     */
    public void createUI(){
        add(infoLabel);
        webPane = new JPanel();
        webPane.setLayout(new BoxLayout(webPane, BoxLayout.Y_AXIS));
        webPane.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        webPane.add(jfxPanel, BorderLayout.CENTER);
        // A zero preferred size means the pane asks for no space of its own, so its size comes
        // from the split pane.
        webPane.setPreferredSize(new Dimension(0,0));

        textPane = new JPanel();
        textPane.setLayout(new BoxLayout(textPane, BoxLayout.Y_AXIS));
        textPane.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        textPane.setVisible(false);
        textPane.setPreferredSize(new Dimension(0,0));

        // The button is disabled before the run starts, so a second click cannot submit the same
        // script while the first is in flight.
        exeBtn.addActionListener(e->{
            disableExeBtn();
            service.runScript();
        });
        copyBtn.addActionListener(e->{
           // Reads the editor picked by editorIndex. Example: after btn2 is clicked, editorIndex
           // is 2, so the CREATE TABLE text is copied.
           Editor currentEditor = (editorIndex == 1 ? alterEditor : createEditor).getEditor();
           service.copy(currentEditor.getDocument().getText());
           StudioUIManager.getInstance().getUI().showInfoMessage(StudioBundle.msg("table.editor.copy.content"), StudioBundle.msg("table.editor.copy.title"));
        });
        // Runs the page's generateDDL() function; Service.generateDDL(String) is the public method
        // that turns the page's JSON into ALTER statements.
        btn1.addActionListener(e->{
            editorIndex = 1;
            service.callScriptGenerate();
        });
        // Switches the copy target to the create editor before building the CREATE TABLE text.
        btn2.addActionListener(e->{
            editorIndex = 2;
            service.createDDL();
        });
        exeBtn.setPreferredSize(new Dimension(100,25));
        copyBtn.setPreferredSize(new Dimension(150,25));
        btn1.setPreferredSize(new Dimension(150,25));
        btn2.setPreferredSize(new Dimension(150,25));

        // Right-aligned row placed at the south edge by showWebUI.
        executePane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        executePane.add(copyBtn);
        executePane.add(exeBtn);

        JPanel secondPane = new JPanel();
        secondPane.setLayout(new BoxLayout(secondPane, BoxLayout.Y_AXIS));
        secondPane.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        secondPane.setPreferredSize(new Dimension(0,0));
        JPanel btnPane = new JPanel();
        btnPane.setLayout(new BoxLayout(btnPane, BoxLayout.X_AXIS));
        btnPane.add(btn1);
        btnPane.add(btn2);
        btnPane.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        textPane.setAlignmentX(JPanel.LEFT_ALIGNMENT);

        secondPane.add(btnPane);
        secondPane.add(textPane);


        mainPanel.setFirstComponent(webPane);
        mainPanel.setSecondComponent(secondPane);
        // Called last because the JavaFX task uses webPane and jfxPanel, which must already exist.
        initJFXPanel();
    }
    private void initJFXPanel(){
        // Keeps the JavaFX runtime alive when its last window closes, so later panels can still
        // queue work with Platform.runLater.
        Platform.setImplicitExit(false);
        // JavaFX scene objects must be created on the JavaFX application thread, so the whole
        // setup is queued there.
        Platform.runLater(()->{
            Group root = new Group();
            Scene scene = new Scene(root);
            jfxPanel.setScene(scene);
            WebView webView = new WebView();
            webView.setPrefSize(650,550);
            final WebEngine engine = webView.getEngine();
            engine.load(url);
            root.getChildren().add(webView);

            // Service is created only here, after the engine exists, because its superclass is
            // given this engine.
            service = new Service(engine, webPane);
            webPane.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // The size is read on the Swing thread and then applied to the WebView on the
                    // JavaFX thread.
                    int width = e.getComponent().getWidth();
                    int height = e.getComponent().getHeight();
                    Platform.runLater(() -> webView.setPrefSize(width, height));
                }
            });
            // Fires on every load, including the one started by reload, so the bridge, globals and
            // data are set up again each time.
            engine.getLoadWorker().stateProperty().addListener(
                (ov,oldState,newState)->{
                    if(newState== Worker.State.SUCCEEDED){
                        // Exposing the service as window.Service lets the page's scripts call its
                        // public methods, such as generateDDL and selectDDL.
                        JSObject win = (JSObject) engine.executeScript("window");
                        win.setMember("Service",service);
                        service.initEvent();
                        // getData is queued as a later JavaFX task, so the page's global settings
                        // are in place before table data arrives.
                        Platform.runLater(()->{
                            service.getData();
                        });
                    }
                }
            );
        });
    }

    /**
     * Shows or hides the editor pane and lays out again so the change appears at once.
     */
    private void revalidateUI(boolean showDDL) {
        textPane.setVisible(showDDL);
        textPane.validate();
        validate();
    }
    /**
     * Called from the JavaFX thread and from the worker thread, so the Swing change is queued onto
     * the event thread.
     */
    private void disableExeBtn(){
        EventQueue.invokeLater(()->{
            exeBtn.setEnabled(false);
            revalidate();
        });
    }
    private void enableExeBtn(){
        EventQueue.invokeLater(()->{
            exeBtn.setEnabled(true);
            revalidate();
        });
    }
    /**
     * Each call throws away the previous ALTER editor component and makes a new one over an
     * in-memory file named project.table. The old TextEditor is disposed before it is replaced.
     * dispose() releases only the latest one.
     */
    private void alterDDL(String content) {
        // Runs on the event thread because it replaces Swing components; the content string is
        // captured when the task is queued.
        EventQueue.invokeLater(()->{
            textPane.removeAll();
            String fileName = this.odpsTable.getProject() + "." + this.odpsTable.getName();
            OdpsScriptVirtualFile file = new OdpsScriptVirtualFile(this.odpsProject, fileName, content);
            // Marked writable so the user can edit the generated statements before executing them.
            file.setWritable(true);
            // The isDisposed check avoids disposing an editor twice, for example after dispose()
            // has already run.
            if(alterEditor!=null && !alterEditor.getEditor().isDisposed()){
                provider.disposeEditor(alterEditor);
            }
            alterEditor = (TextEditor)provider.createEditor(this.project, file);
            textPane.add(alterEditor.getComponent());
            textPane.setBorder(BorderFactory.createTitledBorder(StudioBundle.msg("table.editor.ddl.alter")));
            revalidateUI(true);
        });
    }
    /**
     * Runs on the event thread. The alter editor is queued as a separate event, so mainPanel is
     * added and laid out first and the editor fills in after; the first time, the script is empty.
     */
    private void showWebUI(){
        removeAll();
        alterDDL(script.toString());
        add(mainPanel.getComponent(), BorderLayout.CENTER);
        add(executePane, BorderLayout.SOUTH);
        validate();
    }

    /**
     * Releases each editor that exists and is not yet disposed, then clears its field; calling it
     * twice does nothing the second time.
     */
    public void dispose(){
        if(createEditor!=null && !createEditor.getEditor().isDisposed()){
            provider.disposeEditor(createEditor);
            createEditor=null;
        }
        if(alterEditor!=null && !alterEditor.getEditor().isDisposed()){
            provider.disposeEditor(alterEditor);
            alterEditor=null;
        }
        if(selectEditor!=null && !selectEditor.getEditor().isDisposed()){
            provider.disposeEditor(selectEditor);
            selectEditor=null;
        }
    }

    /**
     * Writes one line per column, joined by ",\n" with no trailing comma; an empty list writes
     * nothing. Example: columns id and name give "  `id` <type>,\n  `name` <type>", with " COMMENT
     * " and a literal from StringLiteral.toLiteralString added only for non-empty comments.
     */
    private void generateColumnSpecs(List<Column> columns, StringBuilder buf) {

        boolean first = true;
        for (Column c : columns) {
            if(first) {
                first = false;
            } else {
                buf.append(',').append('\n');
            }

            buf.append("  `").append(c.getName()).append("` ");
            buf.append(c.getTypeInfo().toString());
            String comment = c.getComment();
            if(comment != null && !comment.isEmpty()) {
                comment = StringLiteral.toLiteralString(comment);
                buf.append(" COMMENT ").append(comment);
            }
        }
    }

    /**
     * Returns buf unchanged when the table has no schema. The project name comes from odpsTable
     * and the table name from table, and the statement ends with ";\n\n".
     */
    private StringBuilder generateTableDDL(StringBuilder buf, Table table) throws IOException {
        if(table.getSchema() == null) {
            return buf;
        }

        buf.append("CREATE TABLE IF NOT EXISTS `");
        buf.append(this.odpsTable.getProject()).append("`.`").append(table.getName()).append("` (\n");
        TableSchema schema = table.getSchema();
        // columns
        List<Column> columns = schema.getColumns();

        boolean first = true;
        generateColumnSpecs(columns, buf);
        // Closes the column list before the optional COMMENT, PARTITIONED BY and shard clauses, in
        // that order.
        buf.append(')');

        String tableComment = table.getComment();
        if(tableComment != null && !tableComment.isEmpty()) {
            tableComment = StringLiteral.toLiteralString(tableComment);
            buf.append("\n COMMENT ").append(tableComment);
        }
        // partition by
        List<Column> partitionColumns = schema.getPartitionColumns();
        if(partitionColumns != null && partitionColumns.size() > 0) {
            buf.append("\nPARTITIONED BY (\n");
            generateColumnSpecs(partitionColumns, buf);
            buf.append(')');
        }

        // shard
        if(table.getShard() != null) {
            buf.append("\nINTO ").append(table.getShard().getShardNum()).append(" SHARDS");
            if(table.getShard().getHubLifecycle() != -1) {
                buf.append(" HUBLIFECYCLE ").append(table.getShard().getHubLifecycle());
            }
        }

        buf.append(";\n\n");

        return buf;
    }

    /**
     * Builds the same statement as generateTableDDL from local-run metadata, with no shard clause;
     * it returns buf unchanged when the local table has no schema.
     */
    private StringBuilder generateLocalTableDDL(StringBuilder buf, LocalTable table) {
        if(!table.hasSchema()) {
            return buf;
        }

        buf.append("CREATE TABLE IF NOT EXISTS `");
        buf.append(this.odpsTable.getProject()).append("`.`").append(table.getName()).append("` (\n");
        List<Column> columns = table.getColumns();
        boolean first = true;
        generateColumnSpecs(columns, buf);
        buf.append(')');
        String tableComment = table.getComment();
        if(tableComment != null && !tableComment.isEmpty()) {
            tableComment = StringLiteral.toLiteralString(tableComment);
            buf.append("\n COMMENT ").append(tableComment);
        }
        // partition by
        List<Column> partitionColumns = table.getPartitionColumns();
        if(partitionColumns != null && partitionColumns.size() > 0) {
            buf.append("\nPARTITIONED BY (\n");
            generateColumnSpecs(partitionColumns, buf);
            buf.append(')');
        }

        buf.append(";\n\n");
        return buf;
    }
    /**
     * Lists the 16 types named in the switch in OdpsType declaration order, not case order; every
     * other enum constant is skipped. The page gets this list as typeArray.
     */
    private JSONArray getOdpsType() {
        JSONArray array = new JSONArray();
        for (OdpsType type : OdpsType.values()) {
            switch (type) {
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
                case STRUCT:{
                    array.add(type.toString());
                    break;
                }
            }
        }
        return array;
    }

    /**
     * Bridge object handed to the page's JavaScript; as an inner class it reads and writes the
     * panel's fields directly. engine is the WebEngine held by WebViewService.
     */
    public class Service extends WebViewService{
        OdpsEx odps;
        String projectName;
        String name;

        /**
         * In each template the first %s is the table name; the other values are inserted as given,
         * and comments are wrapped in single quotes.
         */
        final String CHANGE_TABLE_NAME = "ALTER TABLE %s rename to %s;\n";
        final String CHANGE_TABLE_COMMENT = "ALTER TABLE %s set comment \'%s\';\n";
        final String CHANGE_TABLE_LIFE = "ALTER TABLE %s set lifecycle %s;\n";
        final String CHANGE_COL_NAME = "ALTER TABLE %s CHANGE COLUMN %s rename to %s;\n";
        final String CHANGE_COL_COMMENT = "ALTER TABLE %s CHANGE COLUMN %s COMMENT \'%s\';\n";
        final String CHANGE_COL_NAME_COMMENT = "ALTER TABLE %s CHANGE COLUMN %s %s %s COMMENT \'%s\';\n";
        final String ADD_COLUMNS = "ALTER TABLE %s ADD COLUMNS (%s);\n";
        /**
         * Picks the ODPS client for local or remote use from the project's local-run flag; the
         * project and table names are captured once here.
         */
        public Service(WebEngine engine, JPanel refer) {
            super(engine, refer);
            odps = OdpsExUtil.getOdpsEx(odpsProject,
                    odpsProject.isLocalRun());
            projectName = odpsTable.getProject();
            name = odpsTable.getName();
        }

        /**
         * The JSONObject(true) constructor keeps keys in insertion order. Regular columns come
         * first with isPartition false, then partition columns with true; a null comment becomes
         * "".
         */
        private JSONArray createScheme(List<Column> columnList, List<Column> partitionList) {
            JSONArray schemas = new JSONArray();
            for (Column col : columnList) {
                JSONObject jo = new JSONObject(true);
                jo.put("name", col.getName());
                jo.put("type", col.getTypeInfo().getTypeName());
                jo.put("comment", col.getComment() == null ? "" : col.getComment());
                jo.put("isPartition", false);
                schemas.add(jo);
            }

            for (Column col : partitionList) {
                JSONObject jo = new JSONObject(true);
                jo.put("name", col.getName());
                jo.put("type", col.getTypeInfo().getTypeName());
                jo.put("comment", col.getComment() == null ? "" : col.getComment());
                jo.put("isPartition", true);
                schemas.add(jo);
            }
            return schemas;
        }
        /**
         * Each branch stops with a message for views; otherwise it shows the web UI and sends the
         * page a [name, comment, lifecycle] array through showTableInfo and the column list
         * through showSchema. The JSON is escaped because it is placed inside a single-quoted
         * JavaScript string.
         */
        public void getData() {
            if(odpsProject.isLocalRun()){
                // Stored in the field so createDDL can later build its CREATE TABLE text.
                localTable = new LocalTable(odpsProject.getProjectName(), odpsTable.getTableName());
                if(localTable.isVirtualView()){
                    EventQueue.invokeLater(()->{
                        infoLabel.setText(StudioBundle.msg("table.editor.invalid.view"));
                    });
                    return;
                }
                EventQueue.invokeLater(()->{
                    showWebUI();
                });
                JSONArray infos = new JSONArray();
                infos.add(localTable.getName());
                // Local tables are sent with an empty comment and a lifecycle of "365".
                infos.add("");
                infos.add("365");
                Platform.runLater(()->{
                    engine.executeScript("showTableInfo('" + StringEscapeUtils.escapeJavaScript(infos.toJSONString()) + "')");
                });

                List<Column> columnList = localTable.getColumns();
                List<Column> partitionList = localTable.getPartitionColumns();

                JSONArray schemas = createScheme(columnList, partitionList);
                String script = "showSchema('" + StringEscapeUtils.escapeJavaScript(schemas.toJSONString()) + "')";
                Platform.runLater(()->{
                    engine.executeScript(script);
                });
            }else{
                // The callback gets null when the table cannot be found; then the panel shows a
                // not-found message and calls odpsTable.async(true).
                new TableDetailRunner(OdpsUtil.getOdps(odpsProject.getProjectAccess(), false), projectName, name,t->{
                    Table t1 = t;
                    if(t1==null){
                        EventQueue.invokeLater(()->{
                            infoLabel.setText(StudioBundle.msg("projectExplorer.tableDetail.tableNotFound", projectName + "." + name));
                        });
                        odpsTable.async(true);
                        return;
                    }
                    // Stored before the view check so createDDL can read it later.
                    table = t1;
                    if(table.isVirtualView()){
                        EventQueue.invokeLater(()->{
                            infoLabel.setText(StudioBundle.msg("table.editor.invalid.view"));
                        });
                        return;
                    }
                    EventQueue.invokeLater(()->{
                        showWebUI();
                    });
                    JSONArray infos = new JSONArray();
                    infos.add(table.getName());
                    infos.add(table.getComment() == null? "" : table.getComment());
                    infos.add(table.getLife());
                    Platform.runLater(()->{
                        engine.executeScript("showTableInfo('" + StringEscapeUtils.escapeJavaScript(infos.toJSONString()) + "')");
                    });

                    List<Column> columnList = table.getSchema().getColumns();
                    List<Column> partitionList = table.getSchema().getPartitionColumns();
                    JSONArray schemas = createScheme(columnList, partitionList);
                    String script = "showSchema('" + StringEscapeUtils.escapeJavaScript(schemas.toJSONString()) + "')";
                    Platform.runLater(()->{
                        engine.executeScript(script);
                    });
                }).call();
            }
        }

        /**
         * Executes only the alter editor's text; the create and select editors are never run.
         * Empty or whitespace-only text shows a message and re-enables the button without
         * contacting the service.
         */
        public void runScript() {
            Platform.runLater(()->{
                engine.executeScript("openModal()");
            });
            String ddl = alterEditor.getEditor().getDocument().getText();
            if(ddl.trim().length()==0){
                Platform.runLater(()->{
                    engine.executeScript("showResult('"+StudioBundle.msg("table.editor.tip.invalid.generate")+"')");
                });
                enableExeBtn();
                return;
            }
            // Submission blocks until the job ends, so it runs on its own thread instead of the
            // Swing or JavaFX thread.
            new Thread(()->{
                Task task = new SQLTask();
                ((SQLTask) task).setQuery(ddl);
                task.setName(StudioBundle.msg("table.editor.task.name"));
                task.setComment(StudioBundle.msg("table.editor.task.comment"));
                // The settings ask for script submit mode and the ODPS 2 type system, so the text
                // can hold several statements.
                task.setProperty("settings", "{\"odps.sql.submit.mode\":\"script\", \"odps.sql.type.system.odps2\":\"true\"}");

                try{
                    // instances().create submits the job; success is shown only once it has finished.
                    odps.instances().create(odps.getDefaultProject(), task, 1, "", StudioBundle.msg("table.editor.task.name")).waitForSuccess();
                }catch (Exception e){
                    // Success and failure both call odpsTable.async(true), show a result in the
                    // page, re-enable execution and clear the collected script.
                    odpsTable.async(true);
                    Platform.runLater(()->{
                        engine.executeScript("showResult('"+ StringEscapeUtils.escapeJavaScript(e.getLocalizedMessage()) +"')");
                    });
                    script.setLength(0);
                    enableExeBtn();
                    return;
                }
                odpsTable.async(true);
                Platform.runLater(()->{
                    engine.executeScript("showResult('"+ StudioBundle.msg("table.editor.task.result.success") +"')");
                });
                enableExeBtn();
                script.setLength(0);
            }).start();
        }

        /**
         * Asks the page to collect its edits; the page then sends them back through
         * generateDDL(String).
         */
        private void callScriptGenerate() {
            Platform.runLater(()->{
                engine.executeScript("generateDDL()");
            });
        }

        /**
         * Expects a JSON array of three arrays: [0] table change
         * [oldName,newName,oldComment,newComment,oldLife,newLife], [1] column edits
         * [oldName,newName,oldComment,newComment,type], [2] new columns [name,type,comment]. An
         * empty string returns without touching the script or the editor.
         */
        public void generateDDL(String jsons) {
            // Re-enabled first, so a call that returns early still leaves execution possible.
            enableExeBtn();
            if(jsons.length() == 0){
                return;
            }
            script.setLength(0);
            String tableName = odpsTable.getTableName();
            JSONArray array = JSONArray.parseArray(jsons);
            JSONArray tableArray = array.getJSONArray(0);
            if(tableArray.size() > 0) {
                String oldName = tableArray.getString(0);
                String newName = tableArray.getString(1);
                String oldComment = tableArray.getString(2);
                String newComment = tableArray.getString(3);
                String oldLife = tableArray.getString(4);
                String newLife = tableArray.getString(5);

                // A rename is written first and the new name is used from then on. Example: table
                // t renamed to t2 with lifecycle 30 to 60 gives "ALTER TABLE t rename to
                // t2;\nALTER TABLE t2 set lifecycle 60;\n".
                if (!oldName.equals(newName)) {
                    script.append(String.format(CHANGE_TABLE_NAME, tableName, newName));
                    tableName = newName;
                }
                if(!oldComment.equals(newComment)){
                    script.append(String.format(CHANGE_TABLE_COMMENT, tableName, newComment));
                }
                if(!oldLife.equals(newLife)){
                    script.append(String.format(CHANGE_TABLE_LIFE, tableName, newLife));
                }
            }

            JSONArray editArray = array.getJSONArray(1);
            if(editArray.size() > 0) {
                for (int j = 0; j < editArray.size(); j++) {
                    JSONArray temp = editArray.getJSONArray(j);
                    String oldName = temp.getString(0);
                    String newName = temp.getString(1);
                    String oldComment = temp.getString(2);
                    String newComment = temp.getString(3);
                    String type = temp.getString(4);

                    boolean b1 = !oldName.equals(newName);
                    boolean b2 = !oldComment.equals(newComment);

                    // A column whose name and comment both change needs its type restated in one
                    // CHANGE COLUMN statement; a single change uses the shorter form, and a row
                    // with no change writes nothing.
                    if(b1 && b2 ){
                        script.append(String.format(CHANGE_COL_NAME_COMMENT, tableName, oldName, newName, type, newComment));
                    }else if(b1){
                        script.append(String.format(CHANGE_COL_NAME, tableName, oldName, newName));
                    }else if(b2){
                        script.append(String.format(CHANGE_COL_COMMENT, tableName, oldName, newComment));
                    }
                }
            }

            JSONArray addArray = array.getJSONArray(2);
            if(addArray.size() > 0) {
                StringBuffer sb = new StringBuffer();
                // All new columns go into one ADD COLUMNS statement. Example:
                // [["c1","bigint",""],["c2","string","x"]] gives "ALTER TABLE t ADD COLUMNS (c1
                // bigint,c2 string COMMENT 'x');\n".
                for (int i = 0; i < addArray.size(); i++) {
                    JSONArray temp = addArray.getJSONArray(i);
                    String name = temp.getString(0);
                    String type = temp.getString(1);
                    String comment = temp.getString(2);
                    sb.append(name + " " + type);
                    if (comment.length() > 0) {
                        sb.append(" COMMENT \'" + comment + "\'");
                    }
                    sb.append(i == addArray.size() - 1 ? "" : ",");
                }
                script.append(String.format(ADD_COLUMNS,tableName,sb.toString()));
            }
            // The editor is rebuilt from the full script, so any hand edits in the previous alter
            // editor are discarded.
            alterDDL(script.toString());
        }

        /**
         * Execution is turned off here because runScript only runs the alter editor's text, not
         * the CREATE text shown here.
         */
        public void createDDL() {
            disableExeBtn();
            EventQueue.invokeLater(()->{
                textPane.removeAll();
                String fileName = odpsTable.getProject() + "." + odpsTable.getName();
                StringBuilder sb = new StringBuilder();
                try {
                    if(!odpsProject.isLocalRun()){
                        // Remote mode needs the table stored by getData and local mode needs
                        // localTable; if generation throws IOException, the stack trace is printed
                        // and the editor gets whatever text was built so far.
                        generateTableDDL(sb,table);
                    }else{
                        generateLocalTableDDL(sb, localTable);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                OdpsScriptVirtualFile file = new OdpsScriptVirtualFile(odpsProject, fileName, sb.toString());
                // As in alterDDL, the previous create editor is disposed before the new one
                // replaces it.
                if(createEditor!=null && !createEditor.getEditor().isDisposed()){
                    provider.disposeEditor(createEditor);
                }
                createEditor = (TextEditor)provider.createEditor(project, file);
                textPane.add(createEditor.getComponent());
                textPane.setBorder(BorderFactory.createTitledBorder(StudioBundle.msg("table.editor.ddl.create")));
                revalidateUI(true);
            });
        }

        /**
         * Shows a "select * from project.table;" statement in its own editor.
         */
        public void selectDDL(){
            EventQueue.invokeLater(()->{
                textPane.removeAll();
                String fileName = odpsTable.getProject() + "." + odpsTable.getName();
                String selectText = String.format("select * from "+ fileName + ";");
                OdpsScriptVirtualFile file = new OdpsScriptVirtualFile(odpsProject, fileName, selectText);
                selectEditor = (TextEditor)provider.createEditor(project, file);
                textPane.add(selectEditor.getComponent());
                textPane.setBorder(BorderFactory.createTitledBorder(StudioBundle.msg("table.editor.ddl.select")));
                revalidateUI(true);
            });
        }
        /**
         * Loading the page again fires the load listener, which sets up the bridge again and
         * fetches the data anew.
         */
        public void reload() {
            Platform.runLater(()->{
                engine.load(url);
            });
            EventQueue.invokeLater(()->{
                revalidateUI(true);
            });
        }

        /**
         * The superclass setup runs before the page gets its global settings.
         */
        @Override
        public void initEvent() {
            super.initEvent();
            initGlobal();
        }

        /**
         * Sends the type list, the button and add-column labels, and icon paths relative to the
         * page, choosing dark icons under Darcula, to the page's initGlobal function.
         */
        private void initGlobal(){
            JSONObject jo = new JSONObject(true);
            JSONArray array = getOdpsType();
            jo.put("typeArray",array);
            jo.put("btn1", StudioBundle.msg("table.editor.button.text.btn1"));
            jo.put("btn2",StudioBundle.msg("table.editor.button.text.btn2"));
            jo.put("addOne",StudioBundle.msg("table.editor.column.add.text"));
            if(UIUtil.isUnderDarcula()){
                jo.put("icon1","../../icons/edit_dark.png");
                jo.put("icon2","../../icons/cancel_dark.png");
            }else{
                jo.put("icon1","../../icons/edit.png");
                jo.put("icon2","../../icons/cancel.png");
            }
            Platform.runLater(()->{
                engine.executeScript("initGlobal('" + jo.toJSONString() + "')");
            });

        }
    }
}
