/*
 * Fetches an existing MaxCompute table's metadata in the background and shows it as an editable
 * form: name, comment, lifecycle, an archive flag, and tabs for columns, partitions, cluster index
 * and properties. Until the fetch callback runs, only a loading label is visible. The callback
 * fills the fields and tabs, swaps in the real layout and sets the flag that lets updateSql run.
 * Each field edit, tab change or statement-mode switch rebuilds the shared script buffer and
 * reloads it into a fresh embedded SQL editor. The buffer holds either ALTER statements for what
 * differs from the fetched values or one CREATE TABLE statement. Executing submits the editor's
 * text as a SQL task on a worker thread and reports the outcome in a result panel, which can hand
 * control back to the form.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder;

import com.aliyun.odps.Column;
import com.aliyun.odps.Table;
import com.aliyun.odps.Task;
import com.aliyun.odps.compiler.StringLiteral;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.ResourceEditorUtil;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.ColumnEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.ColumnNameEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.IndexEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.SortColumnEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.panel.RunningResultPanel;
import com.aliyun.odps.studio.intellij.ddlbuilder.tab.AlterColumnTab;
import com.aliyun.odps.studio.intellij.ddlbuilder.tab.AlterPartitionTab;
import com.aliyun.odps.studio.intellij.ddlbuilder.tab.IndexTab;
import com.aliyun.odps.studio.intellij.ddlbuilder.tab.PropertyTab;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.OdpsEx;
import com.aliyun.odps.studio.job.odps.util.OdpsExUtil;
import com.aliyun.odps.studio.project.explorer.TableDetailRunner;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;
import com.aliyun.odps.task.SQLTask;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.ui.DocumentAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;

/**
 * As the DdlChangeListener for the tabs and the result panel, this panel lets their edits trigger
 * updateSql and lets the result panel return to the form through backToEditor.
 */
public class DdlAlterPanel extends JPanel implements DdlChangeListener {

    /**
     * The first %s in every ALTER template is filled with the table name as fetched, even after
     * the name field has been edited; createModifiedSql explains why the rename is written last.
     */
    public static final String CHANGE_TABLE_NAME = "ALTER TABLE %s rename to %s;\n";
    public static final String CHANGE_TABLE_COMMENT = "ALTER TABLE %s set comment %s;\n";
    public static final String CHANGE_TABLE_LIFE = "ALTER TABLE %s set lifecycle %s;\n";

    public static final String CHANGE_COL_NAME = "ALTER TABLE %s CHANGE COLUMN %s rename to %s;\n";
    public static final String CHANGE_COL_COMMENT = "ALTER TABLE %s CHANGE COLUMN %s COMMENT %s;\n";
    /**
     * Used when a column has both a new name and a new comment. The arguments are table, old name,
     * new name, stored full type text and quoted comment, so the column type is restated
     * unchanged.
     */
    public static final String CHANGE_COL_NAME_COMMENT = "ALTER TABLE %s CHANGE COLUMN %s %s %s COMMENT %s;\n";

    /**
     * Placeholder shown before the fetch finishes. The fetch callback reuses it for the not-found
     * and view messages, and in those two cases the form is never shown.
     */
    private final JLabel infoLabel =
            new JLabel(StudioBundle.msg("projectExplorer.tableDetail.table.fetch"));
    private StudioOdpsProject odpsProject;
    private StudioOdpsTable odpsTable;
    private Project project;

    private PsiAwareTextEditorProvider provider = new PsiAwareTextEditorProvider();
    /**
     * Volatile because initEditor replaces it on the event thread while submitScript reads it from
     * the execution thread.
     */
    private volatile TextEditor editor;

    /**
     * One buffer serves three readers. updateSql rebuilds it on each change, submitScript
     * overwrites it with the editor's text before running, and the editor button copies whatever
     * it holds at that moment.
     */
    private StringBuffer script = new StringBuffer();

    private StudioUI.SplitPane mainPanel = StudioUIManager.getInstance().getUI().createNativeSplitPane(StudioUI.Orientation.VERTICAL, 0.6f);
    private JPanel firstSection = new JPanel();
    private JPanel secondSection = new JPanel();
    private JPanel thirdSection = new JPanel();
    private JPanel firstLine = new JPanel();
    private JPanel secondLine = new JPanel();
    private JPanel thirdLine = new JPanel();
    private JPanel executionPanel = new JPanel();
    private JCheckBox checkArchive = new JCheckBox();
    private JTextField inputName = new JTextField();
    private JTextField inputComment = new JTextField();
    private JTextField inputLifecycle = new JTextField();

    private JTabbedPane tabbedPane = new JTabbedPane();

    private AlterColumnTab tab_column;
    private AlterPartitionTab tab_partition;
    private IndexTab tab_index;
    private PropertyTab tab_property;

    private JComboBox comboBox1 = new JComboBox();
    private JComboBox comboBox2 = new JComboBox();
    private JButton cancelBtn = new JButton(StudioBundle.msg("table.builder.actions.btn.cancel"));
    private JButton executeBtn = new JButton(StudioBundle.msg("table.builder.actions.btn.execute"));
    private JButton editorBtn = new JButton(StudioBundle.msg("table.builder.actions.btn.editor"));

    /**
     * Fetched metadata kept as the baseline. createModifiedSql compares the field contents against
     * tableName, comment and life to decide which ALTER statements to emit.
     */
    private volatile Table table;
    private String tableName;
    private String comment;
    private long life;
    private List<ColumnEntity> columnEntities;
    private List<ColumnEntity> partitionEntities;
    private IndexEntity index;

    private JPanel parent = new JPanel();
    private RunningResultPanel runningPanel = new RunningResultPanel();

    /**
     * Set only in showUI. Until then updateSql returns at once, so the text changes made by
     * setBasicInfo do not build a script before initTabs has created the tabs it reads.
     */
    private boolean dataIsReady = false;

    /**
     * getTableData only submits the fetch and returns without waiting. createUI then builds the
     * form that showUI later swaps in for the loading strut and label.
     */
    public DdlAlterPanel(Project project, StudioOdpsProject odpsProject, StudioOdpsTable odpsTable) {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.setPreferredSize(new Dimension(650, 600));

        this.project = project;
        this.odpsProject = odpsProject;
        this.odpsTable = odpsTable;

        this.add(Box.createVerticalStrut(200));
        this.add(infoLabel);

        getTableData();//读取table信息
        createUI();
    }

    /**
     * The outer vertical split (0.6) puts fields and tabs above and the SQL editor below. The
     * inner split (0.1) separates the basic fields from the tabbed section, and the execution
     * controls are appended under the outer split.
     */
    private void createUI() {
        parent.setLayout(new BoxLayout(parent, BoxLayout.Y_AXIS));
        parent.setAlignmentX(Component.LEFT_ALIGNMENT);

        firstSection.setLayout(new BoxLayout(firstSection, BoxLayout.Y_AXIS));
        firstSection.setAlignmentX(Component.LEFT_ALIGNMENT);
        secondSection.setLayout(new BoxLayout(secondSection, BoxLayout.Y_AXIS));
        secondSection.setAlignmentX(Component.LEFT_ALIGNMENT);
        thirdSection.setLayout(new BoxLayout(thirdSection, BoxLayout.Y_AXIS));
        thirdSection.setAlignmentX(Component.LEFT_ALIGNMENT);
        thirdSection.setBorder(BorderFactory.createTitledBorder("SQL DDL SCRIPT"));

        StudioUI.SplitPane splitPane = StudioUIManager.getInstance().getUI().
                createNativeSplitPane(StudioUI.Orientation.VERTICAL, 0.1f);

        splitPane.setFirstComponent(firstSection);
        splitPane.setSecondComponent(secondSection);
        mainPanel.setFirstComponent(splitPane.getComponent());
        mainPanel.setSecondComponent(thirdSection);
        parent.add(mainPanel.getComponent());

        runningPanel.setVisible(false);
        // The result panel reports back through backToEditor on this panel.
        runningPanel.setListener(this);

        initFirstLine();
        firstSection.add(Box.createVerticalStrut(5));
        initSecondLine();
        firstSection.add(Box.createVerticalStrut(5));
        initThirdLine();

        initThirdSection();
    }

    /**
     * On the event thread, replaces the loading strut and label with the form and the hidden
     * result panel. It then enables updateSql and attaches the button and combo box listeners, so
     * no control reacts before the data is loaded.
     */
    private void showUI() {
        EventQueue.invokeLater(() -> {
            this.removeAll();
            this.add(this.parent);
            this.add(runningPanel);
            this.dataIsReady = true;
            addListener();
            this.validate();
        });
    }

    /**
     * Hides the form and shows the result panel while a script runs; backToEditor reverses this.
     */
    private void startRunning() {
        EventQueue.invokeLater(() -> {
            this.parent.setVisible(false);
            this.runningPanel.setVisible(true);
            this.validate();
        });
    }

    /**
     * Reached from the worker thread in submitScript, not from the event thread.
     */
    private void finishRunning(String result, String msg) {
        runningPanel.setResult(result, msg);
    }

    /**
     * Setting these texts fires the document listeners registered in the init*Line methods.
     * updateSql ignores those events because dataIsReady is still false here.
     */
    private void setBasicInfo() {
        inputName.setText(this.tableName);
        inputComment.setText(this.comment);
        inputLifecycle.setText(String.valueOf(life));
    }

    /**
     * Runs the metadata fetch on a newly created single-thread executor, and the callback posts
     * its label changes to the event thread through EventQueue. A missing table shows a not-found
     * message and calls odpsTable.async(true). A virtual view shows an invalid-view message.
     * Neither case builds the tabs or calls showUI, so the loading layout stays.
     */
    public void getTableData() {
        TableDetailRunner runner = new TableDetailRunner(OdpsUtil.getOdps(odpsProject.getProjectAccess(), false),
                odpsTable.getProject(),
                odpsTable.getName(), res -> {
            Table table = res;

            if (table == null) {
                EventQueue.invokeLater(() -> {
                    infoLabel.setText(StudioBundle.msg("projectExplorer.tableDetail.tableNotFound",
                            project + "." + odpsTable.getName()));
                });
                odpsTable.async(true);
                return;
            }
            this.table = table;
            if (table.isVirtualView()) {
                EventQueue.invokeLater(() -> {
                    infoLabel.setText(StudioBundle.msg("table.editor.invalid.view"));
                });
                return;
            }
            this.tableName = table.getName();
            // A null comment becomes an empty string. Otherwise the empty text in the comment
            // field would differ from the stored value and createModifiedSql would emit a comment
            // change on load.
            this.comment = table.getComment() == null ? "" : table.getComment();
            this.life = table.getLife();

            setBasicInfo();

            List<Column> columnList = table.getSchema().getColumns();
            // Each schema column becomes a ColumnEntity holding the type's enum name plus the full
            // TypeInfo text, which keeps any type parameters the enum name drops. That full text
            // is what CHANGE_COL_NAME_COMMENT restates.
            columnEntities = columnList.stream().map(col -> {
                ColumnEntity column = new ColumnEntity(col.getName(), col.getTypeInfo().getOdpsType().name());
                column.setTypeInfo(col.getTypeInfo().toString());
                return column;
            }).collect(Collectors.toList());

            List<Column> partitionList = table.getSchema().getPartitionColumns();
            // Partition columns get the same mapping plus the partition flag.
            partitionEntities = partitionList.stream().map(col -> {
                ColumnEntity column = new ColumnEntity(col.getName(), col.getTypeInfo().getOdpsType().name());
                column.setTypeInfo(col.getTypeInfo().toString());
                column.setPartition(true);
                return column;
            }).collect(Collectors.toList());

            // With no cluster info, index stays null and IndexTab receives null as its original
            // value.
            Table.ClusterInfo clusterInfo = table.getClusterInfo();
            if (clusterInfo != null) {
                index = new IndexEntity();
                index.setBuckets(clusterInfo.getBucketNum());
                // The match against lowercase "hash" is case-sensitive, so any other value,
                // including "HASH", becomes a range cluster.
                if (clusterInfo.getClusterType().equals("hash")) {//这里ALIYUN的枚举类型全是小写
                    index.setCluster(IndexEntity.Cluster.HashCluster);
                } else {
                    index.setCluster(IndexEntity.Cluster.RangeCluster);
                }
                // Cluster columns are wrapped by name only.
                List<ColumnNameEntity> columns = clusterInfo.getClusterCols().stream()
                        .map(e -> new ColumnNameEntity(e)).collect(Collectors.toList());
                index.setColumns(columns);

                List<SortColumnEntity> sortColumnEntities = getSortColsByReflect(clusterInfo);
                index.setSortColumns(sortColumnEntities);
            }

            // The tabs are built before showUI, so updateSql, which that method enables, finds
            // them in place.
            initTabs();
            showUI();
        });

        Executors.newSingleThreadExecutor().submit(runner);
        return;
    }

    /**
     * Reads each sort column's name and order by reflection, calling getName and getOrder as
     * declared on the element's runtime class and made accessible. An order equal to "ASC" in any
     * case maps to ASC and every other value to DESC, so "asc" gives ASC and "desc" gives DESC. An
     * element whose methods are missing or fail is skipped after printing its stack trace, so the
     * result can be shorter than the input.
     */
    private List<SortColumnEntity> getSortColsByReflect(Table.ClusterInfo clusterInfo) {
        List<SortColumnEntity> sortColumnEntities = new ArrayList<>();
        for (Object obj : clusterInfo.getSortCols()) {//Table.ClusterInfo.SortColumn
            try {
                Method method1 = obj.getClass().getDeclaredMethod("getName");
                Method method2 = obj.getClass().getDeclaredMethod("getOrder");

                method1.setAccessible(true);
                method2.setAccessible(true);

                String name = method1.invoke(obj).toString();
                String sort = method2.invoke(obj).toString();
                SortColumnEntity column = new SortColumnEntity(name, sort.equalsIgnoreCase("ASC")
                        ? IndexEntity.Sort.ASC : IndexEntity.Sort.DESC);

                sortColumnEntities.add(column);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sortColumnEntities;
    }

    private void initFirstLine() {
        firstLine.setLayout(new BoxLayout(firstLine, BoxLayout.X_AXIS));
        firstLine.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel createLable = new JLabel(StudioBundle.msg("table.builder.label.table.name"));
        createLable.setMaximumSize(new Dimension(100, 25));
        inputName.setMaximumSize(new Dimension(200, inputName.getPreferredSize().height));
        // Each keystroke in the name field rebuilds the script. The new name appears only in a
        // final rename statement in modified mode, or as the created table's name in full mode.
        registerUpdateEvent(inputName);
        firstLine.add(createLable);
        firstLine.add(inputName);

        JLabel lab1 = new JLabel(StudioBundle.msg("table.builder.text.archive"));
        // Ticking the box adds an ARCHIVE statement in modified mode only; the full CREATE
        // statement ignores it.
        registerUpdateEvent(checkArchive);
        firstLine.add(checkArchive);
        firstLine.add(lab1);

        firstSection.add(firstLine);
    }

    private void initSecondLine() {
        secondLine.setLayout(new BoxLayout(secondLine, BoxLayout.X_AXIS));
        secondLine.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel label = new JLabel(StudioBundle.msg("table.builder.label.comment"));
        label.setMaximumSize(new Dimension(100, 25));

        inputComment.setMaximumSize(new Dimension(200, inputComment.getPreferredSize().height));
        registerUpdateEvent(inputComment);
        secondLine.add(label);
        secondLine.add(inputComment);

        firstSection.add(secondLine);
    }

    private void initThirdLine() {
        thirdLine.setLayout(new BoxLayout(thirdLine, BoxLayout.X_AXIS));
        thirdLine.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel lifeLabel = new JLabel(StudioBundle.msg("table.builder.label.lifecycle"));
        lifeLabel.setMaximumSize(new Dimension(100, 25));
        thirdLine.add(lifeLabel);

        inputLifecycle.setMaximumSize(new Dimension(200, inputLifecycle.getPreferredSize().height));
        thirdLine.add(inputLifecycle);
        // Lifecycle text is compared after trimming. For a lifecycle of 30, both "30" and " 30 "
        // count as unchanged.
        registerUpdateEvent(inputLifecycle);
        thirdLine.add(new JLabel(StudioBundle.msg("table.builder.label.lifecycle.days")));

        firstSection.add(thirdLine);
    }


    /**
     * Each tab reports edits through this panel's updateSql. The partition tab also receives the
     * column tab.
     */
    private void initTabs() {
        tabbedPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));

        tab_column = new AlterColumnTab(columnEntities);
        tab_column.setListener(this);
        tab_partition = new AlterPartitionTab(partitionEntities, tab_column);
        tab_partition.setListener(this);
        tab_index = new IndexTab(index);
        tab_index.setListener(this);
        tab_property = new PropertyTab();
        tab_property.setListener(this);

        tabbedPane.add(StudioBundle.msg("table.builder.tab.columns"), tab_column);
        tabbedPane.add(StudioBundle.msg("table.builder.tab.partitions"), tab_partition);
        tabbedPane.add(StudioBundle.msg("table.builder.tab.indices"), tab_index);
        tabbedPane.add(StudioBundle.msg("table.builder.tab.table.properties"), tab_property);

        secondSection.add(tabbedPane);
    }

    /**
     * The editor starts empty. Index 0 of comboBox1 is the initial selection, matching the editor
     * button starting disabled and the execute button enabled.
     */
    private void initThirdSection() {
        initEditor("");

        executionPanel.setLayout(new BoxLayout(executionPanel, BoxLayout.X_AXIS));
        executionPanel.add(new JLabel(StudioBundle.msg("table.builder.actions.action")));

        comboBox1.addItem(StudioBundle.msg("table.builder.actions.execution.maxcompute"));
        comboBox1.addItem(StudioBundle.msg("table.builder.actions.execution.editor"));
        comboBox1.setMaximumSize(new Dimension(150, comboBox1.getPreferredSize().height));

        comboBox2.addItem(StudioBundle.msg("table.builder.actions.create.modified"));
        comboBox2.addItem(StudioBundle.msg("table.builder.actions.create.all"));
        comboBox2.setMaximumSize(new Dimension(150, comboBox2.getPreferredSize().height));

        executionPanel.add(comboBox1);
        executionPanel.add(comboBox2);
        executionPanel.add(Box.createHorizontalGlue());
        editorBtn.setEnabled(false);
        executionPanel.add(cancelBtn);
        executionPanel.add(executeBtn);
        executionPanel.add(editorBtn);

        parent.add(executionPanel);
    }

    /**
     * Rebuilds the editor rather than updating its text. On the event thread it removes the old
     * component, disposes the previous editor and opens a new writable script file, named after
     * the project, holding the given content. Any text typed into the editor is lost whenever
     * updateSql runs.
     */
    private void initEditor(String content) {
        EventQueue.invokeLater(() -> {
            thirdSection.removeAll();
            if (editor != null) {
                provider.disposeEditor(editor);
            }
            String fileName = odpsProject.getProject();
            OdpsScriptVirtualFile file = new OdpsScriptVirtualFile(odpsProject, fileName, content);
            file.setWritable(true);
            editor = (TextEditor) provider.createEditor(project, file);
            thirdSection.add(editor.getComponent());
            this.revalidate();
        });
    }

    /**
     * Runs on the thread started by the execute button. It submits the editor's current text,
     * including manual edits, not the last generated script, as one SQL task with script submit
     * mode and the odps2 type system enabled. The execute button is re-enabled on every path.
     */
    private void submitScript() {
        script.setLength(0);
        script.append(editor.getEditor().getDocument().getText());

        OdpsEx odps = OdpsExUtil.getOdpsEx(odpsProject, false);
        Task task = new SQLTask();
        ((SQLTask)task).setQuery(script.toString());
        task.setName(StudioBundle.msg("table.editor.task.name"));
        task.setComment(StudioBundle.msg("table.editor.task.comment"));
        task.setProperty("settings", "{\"odps.sql.submit.mode\":\"script\", \"odps.sql.type.system.odps2\":\"true\"}");

        InstanceEx instance;
        try {
            instance = odps.instances().create(odps.getDefaultProject(), task, 1, "",
                    StudioBundle.msg("table.editor.task.name"));
            // Blocks until the instance ends. If it or anything before it throws, the catch
            // reports the exception message and skips the metadata refresh.
            instance.waitForSuccess();

            if (instance.isSuccessful()) {
                finishRunning("SUCCESS", null);
            } else {
                // A completed but unsuccessful instance is reported with the text of its first
                // task result.
                finishRunning("FAILED",
                        instance.getTaskResultsWithFormat().values().iterator().next().getString());
            }

            executeBtn.setEnabled(true);
            // Reached only after the instance finished, whether or not it succeeded; metadata is
            // refreshed from the submitted text.
            ScriptUtil.refreshMeta(script.toString(), project, odpsProject);
        } catch (Exception e) {
            executeBtn.setEnabled(true);
            finishRunning("FAILED", e.getMessage());
            return;
        }
    }

    private void addListener() {
        executeBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Disabled before the thread starts so the same script is not submitted again
                // during a run; submitScript turns it back on.
                executeBtn.setEnabled(false);
                startRunning();

                new Thread(() -> submitScript())
                        .start();
            }
        });

        cancelBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the four tabs are reset. The name, comment, lifecycle and archive fields
                // keep their edits.
                tab_column.reset();
                tab_partition.reset();
                tab_index.reset();
                tab_property.reset();

            }
        });

        editorBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ResourceEditorUtil.copySqlToEditor(project, odpsProject, script.toString());
            }
        });

        // Index 0 enables only the execute button and index 1 only the editor button. Only the
        // select event is handled, because a change also fires a deselect event for the old item.
        comboBox1.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    if (comboBox1.getSelectedIndex() == 0) {
                        editorBtn.setEnabled(false);
                        executeBtn.setEnabled(true);
                    } else {
                        editorBtn.setEnabled(true);
                        executeBtn.setEnabled(false);
                    }
                }
            }
        });

        // Switching between modified statements and the full CREATE statement regenerates the
        // script.
        comboBox2.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    updateSql();
                }
            }
        });
    }

    private void registerUpdateEvent(JTextField input) {
        input.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(DocumentEvent documentEvent) {
                updateSql();
            }
        });
    }

    private void registerUpdateEvent(JCheckBox checkBox) {
        checkBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateSql();
            }
        });
    }

    /**
     * Splits the displayed columns into new ones and existing ones with changed data. An existing
     * column with both a new name and a new comment gets one full CHANGE COLUMN statement; for
     * example, renaming a to b with comment x yields ALTER TABLE t CHANGE COLUMN a b, its type and
     * COMMENT with x quoted. Otherwise a rename alone or a comment change alone gets its own
     * statement. Data changes that are neither name nor comment produce nothing here.
     */
    private void parseColumns() {
        List<ColumnEntity> entities = tab_column.getDisplayEntities();
        List<ColumnEntity> addedEntities = entities.stream()
                .filter(e -> e.isNewAdded()).collect(Collectors.toList());
        List<ColumnEntity> modifiedEntities = entities.stream()
                .filter(e -> !e.isNewAdded() && e.isDataChange()).collect(Collectors.toList());

        for (ColumnEntity entity : modifiedEntities) {
            if (entity.isNameChange() && entity.isCommentChange()) {
                script.append(String.format(CHANGE_COL_NAME_COMMENT, tableName,
                        entity.getOriginalName(), entity.getName(), entity.getTypeInfo(), StringLiteral.toLiteralString(entity.getComment())));
            } else if (entity.isNameChange()) {
                script.append(String.format(CHANGE_COL_NAME, tableName, entity.getOriginalName(), entity.getName()));
            } else if (entity.isCommentChange()) {
                // For a comment-only change, getName equals the original name because the name did
                // not change.
                script.append(String.format(CHANGE_COL_COMMENT, tableName, entity.getName(), StringLiteral.toLiteralString(entity.getComment())));
            }
        }

        // All new columns share a single ADD COLUMNS statement, and none is written when there are
        // no new columns.
        if (addedEntities.isEmpty()) {
            return;
        }
        script.append(String.format("ALTER TABLE %s ADD COLUMNS ", tableName));
        script.append(ScriptUtil.parseColumns(addedEntities, false, false));
    }

    /**
     * Partition columns only ever produce comment changes here; no other partition edit is turned
     * into an ALTER statement by this method.
     */
    private void parsePartitions() {
        List<ColumnEntity> entities = tab_partition.getDisplayEntities();
        if (entities.size() == 0) {
            return;
        }
        for (ColumnEntity entity : entities) {
            if (entity.isCommentChange()) {
                script.append(String.format(CHANGE_COL_COMMENT, tableName, entity.getName(), StringLiteral.toLiteralString(entity.getComment())));
            }
        }
    }

    /**
     * Compares the original cluster index with the first displayed one. Removing an existing
     * cluster gives NOT CLUSTERED and stops. Otherwise any difference reported by
     * IndexEntity.compare regenerates the whole clustering clause from the displayed entities.
     */
    private void parseIndices() {
        IndexEntity original = tab_index.getOriginal();
        IndexEntity entity = null;
        if (tab_index.getDisplayEntities().size() > 0) {
            entity = tab_index.getDisplayEntities().get(0);
        }
        if (original != null && entity == null) {//删除CLUSTER, ALTER TABLE %s NOT CLUSTERED
            script.append(String.format("ALTER TABLE %s NOT CLUSTERED;\n", tableName));
            return;
        }
        int code = IndexEntity.compare(original, entity);
        if (code != 0) {
            script.append(String.format("ALTER TABLE %s ", tableName));
            script.append(ScriptUtil.parseIndices(tab_index.getDisplayEntities(), false));
        }
    }

    /**
     * Appends statements in a fixed order, all naming the table as fetched. The rename therefore
     * comes last; placed earlier, the statements after it would name a table that no longer exists
     * under that name.
     */
    private void createModifiedSql() {
        parseColumns();
        parsePartitions();
        parseIndices();

        if (tab_property.getDisplayEntities().size() > 0) {
            script.append(String.format("ALTER TABLE %s SET ", tableName));
            script.append(ScriptUtil.parseProperties(tab_property.getDisplayEntities(), false));
        }

        if (checkArchive.isSelected()) {
            script.append(String.format("ALTER TABLE %s ARCHIVE;\n", tableName));
        }

        String newComment = inputComment.getText();
        // With a fetched comment of "" and a field reading sales, this emits ALTER TABLE t set
        // comment followed by sales as a quoted literal.
        if (!newComment.equals(comment)) {
            script.append(String.format(CHANGE_TABLE_COMMENT, tableName, StringLiteral.toLiteralString(newComment)));
        }

        String newLife = inputLifecycle.getText().trim();
        // With a fetched lifecycle of 30 and a field reading 60, this emits ALTER TABLE t set
        // lifecycle 60. The text goes in unquoted and unchecked.
        if (!newLife.equals(String.valueOf(life))) {
            script.append(String.format(CHANGE_TABLE_LIFE, tableName, newLife));
        }

        String newTableName = inputName.getText().trim();
        if (!newTableName.equals(tableName)) {
            script.append(String.format(CHANGE_TABLE_NAME, tableName, newTableName));
        }
    }

    /**
     * Builds a single CREATE TABLE IF NOT EXISTS from the current form state, with backtick-quoted
     * project and trimmed table name. It includes the displayed columns, the comment, partitions
     * when any exist, clustering, properties and lifecycle. The archive box and the fetched
     * baseline play no part, and the lifecycle text is used untrimmed.
     */
    private void createAllObjectsSql() {
        script.append("CREATE TABLE IF NOT EXISTS ");
        script.append("`")
                .append(odpsProject.getProject()).append("`")
                .append(".")
                .append("`")
                .append(inputName.getText().trim())
                .append("` ");
        script.append(ScriptUtil.parseColumns(tab_column.getDisplayEntities(), false, true));
        script.append(ScriptUtil.parseComment(inputComment.getText()));

        List<ColumnEntity> partitions = tab_partition.getDisplayEntities();
        if (partitions.size() > 0) {
            script.append("PARTITIONED BY ");
            script.append(ScriptUtil.parseColumns(partitions, false, true));
        }

        script.append(ScriptUtil.parseIndices(tab_index.getDisplayEntities(), true));
        script.append(ScriptUtil.parseProperties(tab_property.getDisplayEntities(), true));
        script.append("LIFECYCLE " + inputLifecycle.getText());
        script.append(";");
    }

    @Override
    public void updateSql() {
        // Field, checkbox and combo listeners and the tabs all call this, but calls are ignored
        // until showUI marks the data ready.
        if (!dataIsReady) {
            return;
        }
        // Cleared first so each mode starts from an empty buffer. The editor is then reloaded even
        // when nothing was appended, for example when no field differs in modified mode.
        script.setLength(0);
        if (comboBox2.getSelectedIndex() == 0) {//MODIFIED STATEMENT
            createModifiedSql();
        } else if (comboBox2.getSelectedIndex() == 1) {//CREATE ALL STATEMENT
            createAllObjectsSql();
        }
        initEditor(script.toString());
    }

    @Override
    public void backToEditor() {
        EventQueue.invokeLater(() -> {
            this.parent.setVisible(true);
            this.runningPanel.setVisible(false);
            this.revalidate();
        });
    }

    @Override
    public void showErrorMessage(String message) {
        JLabel label = new JLabel(message);
        label.setForeground(Color.RED);
        DialogBuilder dialog = new DialogBuilder().title("Warning").centerPanel(label);
        dialog.addCloseButton();
        dialog.show();
    }
}
