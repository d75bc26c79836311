/*
 * Builds MaxCompute CREATE TABLE, CREATE EXTERNAL TABLE and CREATE VIEW statements from a form of
 * header fields and tabs, and shows the result in an embedded SQL editor. Every registered text
 * field, check box and the like-table combo box calls updateSql, which clears the shared script
 * buffer, picks one of three builders and replaces the editor with a fresh one holding the new
 * text. The tabs receive this panel as their DdlChangeListener, and the running-result panel calls
 * back into it. Execute hides the form, shows the running panel and submits the editor's current
 * text as an SQLTask on a separate thread, while the other action copies the script into a script
 * editor instead.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder;

import com.aliyun.odps.Task;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.ResourceEditorUtil;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.ColumnEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.PropEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.panel.RunningResultPanel;
import com.aliyun.odps.studio.intellij.ddlbuilder.tab.ColumnTab;
import com.aliyun.odps.studio.intellij.ddlbuilder.tab.ExternalTab;
import com.aliyun.odps.studio.intellij.ddlbuilder.tab.IndexTab;
import com.aliyun.odps.studio.intellij.ddlbuilder.tab.PartitionTab;
import com.aliyun.odps.studio.intellij.ddlbuilder.tab.PropertyTab;
import com.aliyun.odps.studio.intellij.ddlbuilder.tab.SelectTab;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.OdpsEx;
import com.aliyun.odps.studio.job.odps.util.OdpsExUtil;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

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
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Form panel that doubles as the change listener for its tabs and the running-result panel; it
 * keeps the form and the running panel as sibling children and shows only one at a time.
 */
public class DdlCreatePanel extends JPanel implements DdlChangeListener {

    private StudioOdpsProject odpsProject;
    private Project project;
    private PsiAwareTextEditorProvider provider = new PsiAwareTextEditorProvider();
    /**
     * Volatile because it is replaced on the event thread by initEditor and read by the background
     * thread in submitScript.
     */
    private volatile TextEditor editor;
    /**
     * Holds the last generated DDL; updateSql rebuilds it from scratch, submitScript overwrites it
     * with the editor text, and the editor button copies whatever it holds, so it is touched from
     * both the event thread and the submit thread.
     */
    private StringBuffer script = new StringBuffer();

    /**
     * Outer vertical split: the header and tabs sit in the upper part and the generated-script
     * editor in the lower part, with the divider at 0.65.
     */
    private StudioUI.SplitPane mainPanel = StudioUIManager.getInstance().getUI().createNativeSplitPane(StudioUI
        .Orientation.VERTICAL, 0.65f);
    private JPanel firstSection = new JPanel();
    private JPanel secondSection = new JPanel();
    private JPanel thirdSection = new JPanel();

    private JPanel firstLine = new JPanel();
    private JPanel secondLine = new JPanel();
    private JPanel thirdLine = new JPanel();
    private JPanel fourthLine = new JPanel();

    private JPanel externalGroup = new JPanel();
    private JPanel replaceGroup = new JPanel();

    private JCheckBox checkExist = new JCheckBox();
    private JCheckBox checkExternal = new JCheckBox();
    private JCheckBox checkReplace = new JCheckBox();
    private JCheckBox checkView = new JCheckBox();
    private JCheckBox checkLifecycle = new JCheckBox();
    private JCheckBox checkAliorc = new JCheckBox();
    private JCheckBox checkLikeTable = new JCheckBox();
    private JLabel nameLabel = new JLabel();
    private JTextField inputName = new JTextField();
    private JTextField inputComment = new JTextField();
    private JTextField inputLifecycle = new JTextField();
    private JComboBox likeTable = new JComboBox();

    private JTabbedPane tabbedPane = new JTabbedPane();

    private ColumnTab tab_column;
    private PartitionTab tab_partition;
    private IndexTab tab_index;
    private ExternalTab tab_external;
    private PropertyTab tab_property;
    private SelectTab tab_select;

    private JComboBox actionComboBox = new JComboBox();
    private JButton cancelBtn = new JButton(StudioBundle.msg("table.builder.actions.btn.cancel"));
    private JButton executeBtn = new JButton(StudioBundle.msg("table.builder.actions.btn.execute"));
    private JButton editorBtn = new JButton(StudioBundle.msg("table.builder.actions.btn.editor"));
    /**
     * Wraps the split pane and the action bar so both can be hidden together while a script runs.
     */
    private JPanel parent = new JPanel();

    private RunningResultPanel runningPanel = new RunningResultPanel();

    /**
     * odpsProject must be assigned before createUI, because setDefaultName and the like-table list
     * read its table names during construction.
     */
    public DdlCreatePanel(Project project, StudioOdpsProject odpsProject) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setPreferredSize(new Dimension(650, 600));
        this.project = project;
        this.odpsProject = odpsProject;
        createUI();
    }

    /**
     * Order matters: the header lines register update listeners on their fields before initTabs
     * runs, yet setDefaultName sets the name text, which fires updateSql, and updateSql reads
     * every tab, so initTabs must come before setDefaultName.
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

        // Inner split holding the header lines and the tabs, with the divider near the top at 0.1.
        StudioUI.SplitPane splitPane = StudioUIManager.getInstance().getUI().createNativeSplitPane(StudioUI.Orientation
            .VERTICAL, 0.1f);
        splitPane.setFirstComponent(firstSection);
        splitPane.setSecondComponent(secondSection);

        mainPanel.setFirstComponent(splitPane.getComponent());
        mainPanel.setSecondComponent(thirdSection);

        parent.add(mainPanel.getComponent());

        add(parent);
        // The running panel stays hidden until startRunning swaps it in, and backToEditor swaps it
        // back when the panel calls this listener.
        runningPanel.setVisible(false);
        runningPanel.setListener(this);
        add(runningPanel);

        initFirstLine();
        firstSection.add(Box.createVerticalStrut(5));
        initSecondLine();
        firstSection.add(Box.createVerticalStrut(5));
        initThirdLine();
        firstSection.add(Box.createVerticalStrut(5));
        initFourthLine();

        initTabs();
        initThirdSection();

        setDefaultName();
        addListener();
    }

    //header
    private void initFirstLine() {
        firstLine.setLayout(new BoxLayout(firstLine, BoxLayout.X_AXIS));
        firstLine.setAlignmentX(Component.LEFT_ALIGNMENT);
        nameLabel.setText(StudioBundle.msg("table.builder.label.create.table"));
        nameLabel.setMaximumSize(new Dimension(100, 25));
        inputName.setMaximumSize(new Dimension(200, inputName.getPreferredSize().height));
        registerUpdateEvent(inputName);
        firstLine.add(nameLabel);
        firstLine.add(inputName);

        JLabel ifNotExistsLabel = new JLabel(StudioBundle.msg("table.builder.text.ifNotExists"));
        registerUpdateEvent(checkExist);
        firstLine.add(checkExist);
        firstLine.add(ifNotExistsLabel);

        JLabel externalLabel = new JLabel(StudioBundle.msg("table.builder.text.external"));
        externalGroup.setLayout(new BoxLayout(externalGroup, BoxLayout.X_AXIS));
        externalGroup.setAlignmentX(Component.LEFT_ALIGNMENT);
        registerUpdateEvent(checkExternal);
        externalGroup.add(checkExternal);
        externalGroup.add(externalLabel);
        firstLine.add(externalGroup);

        JLabel replaceLabel = new JLabel(StudioBundle.msg("table.builder.text.replace"));
        replaceGroup.setLayout(new BoxLayout(replaceGroup, BoxLayout.X_AXIS));
        replaceGroup.setAlignmentX(Component.LEFT_ALIGNMENT);
        registerUpdateEvent(checkReplace);
        replaceGroup.add(checkReplace);
        replaceGroup.add(replaceLabel);
        // Only shown in view mode, where the view check box listener swaps it with the external
        // group.
        replaceGroup.setVisible(false);
        firstLine.add(replaceGroup);

        JLabel viewLabel = new JLabel(StudioBundle.msg("table.builder.text.view"));
        registerUpdateEvent(checkView);
        firstLine.add(checkView);
        firstLine.add(viewLabel);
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
        lifeLabel.setMaximumSize(new Dimension(95, 25));
        thirdLine.add(lifeLabel);
        thirdLine.add(checkLifecycle);
        registerUpdateEvent(checkLifecycle);

        // Stays disabled until the lifecycle check box is ticked.
        inputLifecycle.setEnabled(false);
        inputLifecycle.setMaximumSize(new Dimension(185, inputLifecycle.getPreferredSize().height));
        thirdLine.add(inputLifecycle);
        registerUpdateEvent(inputLifecycle);
        thirdLine.add(new JLabel(StudioBundle.msg("table.builder.label.lifecycle.days")));
        firstSection.add(thirdLine);
    }

    private void initFourthLine() {
        fourthLine.setLayout(new BoxLayout(fourthLine, BoxLayout.X_AXIS));
        fourthLine.setAlignmentX(Component.LEFT_ALIGNMENT);
        fourthLine.add(checkAliorc);
        registerUpdateEvent(checkAliorc);
        fourthLine.add(new JLabel(StudioBundle.msg("table.builder.text.aliOrc")));

        fourthLine.add(Box.createHorizontalStrut(10));

        fourthLine.add(checkLikeTable);
        registerUpdateEvent(checkLikeTable);
        fourthLine.add(new JLabel(StudioBundle.msg("table.builder.text.likeTable")));
        // Registering the combo box also makes it editable and fills it with every table name, so
        // the like-table list is ready before the box is enabled.
        registerUpdateEvent(likeTable);
        likeTable.setEnabled(false);
        likeTable.setMaximumSize(new Dimension(200, 25));
        likeTable.setMinimumSize(new Dimension(200, 25));
        fourthLine.add(likeTable);
        firstSection.add(fourthLine);
    }

    //tabs
    private void initTabs() {
        tabbedPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
        tab_column = new ColumnTab();
        tab_partition = new PartitionTab();
        // The partition tab is handed the column tab so the two can work together.
        tab_partition.setColumnTab(tab_column);
        tab_index = new IndexTab();
        // The external tab is built now but only added to the tabbed pane while the external check
        // box is ticked.
        tab_external = new ExternalTab(this);
        tab_select = new SelectTab(this.project, this.odpsProject, this);
        tab_property = new PropertyTab();

        // The external and select tabs are not given a listener here; they receive this panel
        // through their constructors instead.
        tab_column.setListener(this);
        tab_partition.setListener(this);
        tab_index.setListener(this);
        tab_property.setListener(this);

        tabbedPane.add(StudioBundle.msg("table.builder.tab.columns"), tab_column);
        tabbedPane.add(StudioBundle.msg("table.builder.tab.partitions"), tab_partition);
        tabbedPane.add(StudioBundle.msg("table.builder.tab.indices"), tab_index);
        tabbedPane.add(StudioBundle.msg("table.builder.tab.select"), tab_select);
        tabbedPane.add(StudioBundle.msg("table.builder.tab.table.properties"), tab_property);
        secondSection.add(tabbedPane);
    }

    /**
     * Runs on the event thread: it disposes the previous editor before creating a new one over an
     * in-memory script file named after the project, so only one editor is alive at a time; calls
     * made in quick succession run in the order queued.
     */
    private void initEditor(final String content) {
        EventQueue.invokeLater(() -> {
            thirdSection.removeAll();
            String fileName = odpsProject.getProject();
            OdpsScriptVirtualFile file = new OdpsScriptVirtualFile(odpsProject, fileName, content);
            file.setWritable(true);
            if (editor != null) {
                provider.disposeEditor(editor);
            }
            editor = (TextEditor) provider.createEditor(project, file);
            thirdSection.add(editor.getComponent());
            revalidate();
        });
    }

    /**
     * Starts with an empty editor and adds the action bar under the split pane; action index 0
     * means run in MaxCompute and index 1 means copy to an editor, matching the combo listener.
     */
    private void initThirdSection() {
        initEditor("");

        JPanel executionPanel = new JPanel();
        executionPanel.setLayout(new BoxLayout(executionPanel, BoxLayout.X_AXIS));
        executionPanel.add(new JLabel(StudioBundle.msg("table.builder.actions.action")));
        actionComboBox.addItem(StudioBundle.msg("table.builder.actions.execution.maxcompute"));
        actionComboBox.addItem(StudioBundle.msg("table.builder.actions.execution.editor"));
        actionComboBox.setMaximumSize(new Dimension(150, actionComboBox.getPreferredSize().height));
        executionPanel.add(actionComboBox);
        executionPanel.add(Box.createHorizontalGlue());
        executionPanel.add(cancelBtn);
        executionPanel.add(executeBtn);
        executionPanel.add(editorBtn);
        // Disabled to match the default selection, index 0, where only execute is active.
        editorBtn.setEnabled(false);
        parent.add(executionPanel);
    }

    /**
     * Tries view_1 or table_1 upward and takes the first name not among the project's table names;
     * if table_1 and table_2 exist, the field gets table_3. If every name up to 999 is taken, the
     * field keeps its current text. Setting the text fires the name field's document listener and
     * so regenerates the script.
     */
    private void setDefaultName() {
        for (int i = 1; i < 1000; i++) {
            String temp = checkView.isSelected() ? ("view_" + i) : ("table_" + i);
            if (!odpsProject.getTableNames().contains(temp)) {
                inputName.setText(temp);
                break;
            }
        }
    }

    private void addListener() {
        checkLifecycle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // When unticked, the field is also cleared; the cleared text fires its document
                // listener, so the LIFECYCLE clause disappears from the script.
                if (checkLifecycle.isSelected()) {
                    inputLifecycle.setEnabled(true);
                }else{
                    inputLifecycle.setEnabled(false);
                    inputLifecycle.setText(null);
                }
            }
        });

        checkExternal.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // External mode blocks view mode and hides the AliOrc and like-table line. The
                // external tab goes in at index 3, giving Columns, Partitions, Indices, External,
                // Select, Properties.
                if (checkExternal.isSelected()) {
                    checkView.setEnabled(false);
                    fourthLine.setVisible(false);
                    tabbedPane.insertTab(StudioBundle.msg("table.builder.text.external"), null, tab_external, null, 3);
                } else {
                    checkView.setEnabled(true);
                    fourthLine.setVisible(true);
                    tabbedPane.remove(tab_external);
                }
            }
        });

        checkView.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // View mode drops the lifecycle and AliOrc/like lines and the tabs a view does not
                // use, and resets the column and partition tabs. Unticking re-adds the two lines
                // at the end of the header and reinserts tabs at 1, 2 and then 4: from Columns,
                // Select this gives Columns, Partitions, Indices, Select, Properties, the original
                // order.
                if (checkView.isSelected()) {
                    nameLabel.setText(StudioBundle.msg("table.builder.label.create.view"));
                    externalGroup.setVisible(false);
                    replaceGroup.setVisible(true);
                    firstSection.remove(thirdLine);
                    firstSection.remove(fourthLine);
                    tabbedPane.remove(tab_partition);
                    tabbedPane.remove(tab_index);
                    tabbedPane.remove(tab_property);
                    tab_column.setView(true);
                    tab_column.reset();
                    tab_partition.reset();
                } else {
                    nameLabel.setText(StudioBundle.msg("table.builder.label.create.table"));
                    externalGroup.setVisible(true);
                    replaceGroup.setVisible(false);
                    firstSection.add(thirdLine);
                    firstSection.add(fourthLine);
                    tabbedPane.insertTab(StudioBundle.msg("table.builder.tab.partitions"), null, tab_partition, null, 1);
                    tabbedPane.insertTab(StudioBundle.msg("table.builder.tab.indices"), null, tab_index, null, 2);
                    tabbedPane.insertTab(StudioBundle.msg("table.builder.tab.table.properties"), null, tab_property, null, 4);
                    tab_column.setView(false);
                }
                // The default name prefix follows the mode, so switching refreshes the suggested
                // name to the next free view_ or table_ name.
                setDefaultName();
            }
        });

        checkLikeTable.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A LIKE statement uses only the name, the source table and the lifecycle, so the
                // comment line and all tabs are hidden and the external and view modes are locked
                // out.
                if (checkLikeTable.isSelected()) {
                    checkExternal.setEnabled(false);
                    checkView.setEnabled(false);
                    likeTable.setEnabled(true);
                    secondLine.setVisible(false);
                    tabbedPane.setVisible(false);
                } else {
                    checkExternal.setEnabled(true);
                    checkView.setEnabled(true);
                    likeTable.setEnabled(false);
                    secondLine.setVisible(true);
                    tabbedPane.setVisible(true);
                }
            }
        });

        executeBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button stays disabled until submitScript finishes; the submission runs on
                // its own thread so the event thread is not blocked while waiting for the
                // instance.
                executeBtn.setEnabled(false);
                startRunning();
                new Thread(() -> submitScript()).start();
            }
        });

        cancelBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clears only the tabs; the header fields and check boxes keep their values.
                tab_column.reset();
                tab_partition.reset();
                tab_index.reset();
                tab_external.reset();
                tab_select.reset();
                tab_property.reset();
            }
        });

        editorBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ResourceEditorUtil.copySqlToEditor(project, odpsProject, script.toString());
            }
        });

        actionComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Item listeners also fire for the item being deselected, so only the SELECTED
                // event is acted on; exactly one of the execute and editor buttons is enabled at a
                // time.
                if (e.getStateChange() == e.SELECTED) {
                    if (actionComboBox.getSelectedIndex() == 0) {
                        editorBtn.setEnabled(false);
                        executeBtn.setEnabled(true);
                    } else {
                        editorBtn.setEnabled(true);
                        executeBtn.setEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * Hides the form and action bar together and shows the running panel on the event thread.
     */
    private void startRunning() {
        EventQueue.invokeLater(() -> {
            parent.setVisible(false);
            runningPanel.setVisible(true);
            revalidate();
        });
    }

    /**
     * Reports the outcome on the running panel; it is called from the submit thread.
     */
    private void finishRunning(String result, String msg) {
        runningPanel.setResult(result, msg);
    }

    //ddl builder
    private void createTable() {
        // Appends to the already cleared buffer; updateSql resets it before calling here.
        script.append("CREATE TABLE ");
        // if not exists
        if (checkExist.isSelected()) {
            script.append("IF NOT EXISTS ");
        }
        // The target is quoted as project and name in backticks, with the name trimmed: project p
        // and name " t1 " give `p`.`t1`.
        script.append("`").append(odpsProject.getProject()).append("`.`").append(inputName.getText().trim()).append("` ");

        // like table
        if (checkLikeTable.isSelected()) {
            // Uses the combo box editor's text rather than the selected item, so a typed name that
            // is not in the list is still used.
            script.append("LIKE ").append(likeTable.getEditor().getItem().toString()).append("\n");
            //lifecycle
            parseLifecycle();
        } else {
            // columns
            script.append(ScriptUtil.parseColumns(tab_column.getDisplayEntities(), false, true));

            // comment
            script.append(ScriptUtil.parseComment(inputComment.getText()));

            // partitions
            List<ColumnEntity> partitions = tab_partition.getDisplayEntities();
            // The PARTITIONED BY clause is written only when the partition tab has at least one
            // displayed row.
            if (partitions.size() > 0) {
                script.append("PARTITIONED BY ");
                script.append(ScriptUtil.parseColumns(partitions, false, true));
            }

            // indices
            script.append(ScriptUtil.parseIndices(tab_index.getDisplayEntities(), true));

            // aliOrc
            if (checkAliorc.isSelected()) {
                script.append("STORED AS AliOrc\n");
            }

            // properties
            script.append(ScriptUtil.parseProperties(tab_property.getDisplayEntities(), true));

            //lifecycle
            parseLifecycle();

            //as select
            parseAsSelect();
        }

        script.append(";");
    }

    /**
     * Same clause order as a normal table, but STORED BY, SERDEPROPERTIES, LOCATION and USING from
     * the external tab come before the properties, there is no LIKE, AliOrc or AS SELECT, and the
     * partition, index and property tabs are read even though they are not tied to external mode.
     */
    private void createExternalTable() {
        script.append("CREATE EXTERNAL TABLE ");
        // if not exists
        if (checkExist.isSelected()) {
            script.append("IF NOT EXISTS ");
        }
        script.append("`").append(odpsProject.getProject()).append("`.`").append(inputName.getText().trim()).append("` ");

        // columns
        script.append(ScriptUtil.parseColumns(tab_column.getDisplayEntities(), false, true));

        // comment
        script.append(ScriptUtil.parseComment(inputComment.getText()));

        // partitions
        List<ColumnEntity> partitions = tab_partition.getDisplayEntities();
        if (partitions.size() > 0) {
            script.append("PARTITIONED BY ");
            script.append(ScriptUtil.parseColumns(partitions, false, true));
        }

        // indices
        script.append(ScriptUtil.parseIndices(tab_index.getDisplayEntities(), true));

        // external
        parseExternal();

        // properties
        script.append(ScriptUtil.parseProperties(tab_property.getDisplayEntities(), true));

        //lifecycle
        parseLifecycle();

        script.append(";");
    }

    /**
     * OR REPLACE and IF NOT EXISTS come from independent check boxes, so both can appear. Columns
     * are built with the view flag set, followed by the comment and the optional AS SELECT.
     */
    private void createView() {
        if (checkReplace.isSelected()) {
            script.append("CREATE OR REPLACE VIEW ");
        } else {
            script.append("CREATE VIEW ");
        }

        // if not exists
        if (checkExist.isSelected()) {
            script.append("IF NOT EXISTS ");
        }
        script.append("`").append(odpsProject.getProject()).append("`.`").append(inputName.getText().trim()).append("` ");

        //columns
        script.append(ScriptUtil.parseColumns(tab_column.getDisplayEntities(), true, true));

        // comment
        script.append(ScriptUtil.parseComment(inputComment.getText()));

        //as select
        parseAsSelect();

        script.append(";");
    }

    /**
     * The query is skipped when it is empty or exactly "SELECT * FROM"; otherwise " AS " and the
     * query go after whatever precedes it.
     */
    private void parseAsSelect() {
        String sql = tab_select.getEditorContent();

        if (sql.length() == 0) {
            return;
        }
        if (sql.equals("SELECT * FROM")) {
            return;
        }
        script.append(" AS " + tab_select.getEditorContent());
    }

    /**
     * Written only when the box is ticked and the trimmed text is not blank; "30" becomes
     * "LIFECYCLE 30" on its own line. The text is used as typed.
     */
    private void parseLifecycle() {
        if (checkLifecycle.isSelected() && inputLifecycle.getText().trim().length() > 0) {
            String lifecycle = inputLifecycle.getText().trim();
            script.append("LIFECYCLE " + lifecycle).append("\n");
        }
    }

    /**
     * STORED BY and LOCATION are always written, even with empty text, while SERDEPROPERTIES is
     * written only when the tab has entries and USING only when its text is not blank.
     */
    private void parseExternal() {
        String storage = tab_external.getStorageText().trim();
        String location = tab_external.getLocationText().trim();
        String using = tab_external.getUsingText().trim();
        List<PropEntity> entities = tab_external.getColumnEntities();
        script.append("STORED BY ").append("'").append(storage).append("'\n");
        if (entities.size() > 0) {
            boolean firstProp = true;
            script.append("WITH SERDEPROPERTIES (");
            for (PropEntity entity : entities) {
                // Pairs are double-quoted and joined by commas with no space: two entries a=1 and
                // b=2 give ("a" = "1","b" = "2" ).
                String kv = String.format("\"%s\" = \"%s\"", entity.getProperty(), entity.getValue());
                if (firstProp) {
                    script.append(kv);
                    firstProp = false;
                } else {
                    script.append(",").append(kv);
                }
            }
            script.append(" )\n");
        }

        script.append("LOCATION ").append("'").append(location).append("'");

        if (using.length() > 0) {
            script.append(" USING ").append("'").append(using).append("'");
        }
        script.append("\n");
    }

    // callback method
    @Override
    public void updateSql() {
        // The mode is chosen with external first, then view, then a normal table; the result
        // replaces the editor contents, and any manual edits are lost.
        script.setLength(0);
        if (checkExternal.isSelected()) {
            // external table
            createExternalTable();
        } else if (checkView.isSelected()) {
            // view
            createView();
        } else {
            // common table
            createTable();
        }
        initEditor(script.toString());
    }

    @Override
    public void backToEditor() {
        // Called by the running panel to return to the form; it restores the form and hides the
        // running panel on the event thread.
        EventQueue.invokeLater(() -> {
            parent.setVisible(true);
            runningPanel.setVisible(false);
            revalidate();
        });
    }

    @Override
    public void showErrorMessage(String message) {
        // Shows the message in red inside a dialog that has only a close button.
        JLabel label = new JLabel(message);
        label.setForeground(Color.RED);
        DialogBuilder dialog = new DialogBuilder().title("Warning").centerPanel(label);
        dialog.addCloseButton();
        dialog.show();
    }

    // register event
    private void registerUpdateEvent(JTextField input) {
        // Any insert or removal in the field, including a programmatic setText, regenerates the
        // script.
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
     * Makes the combo box editable, fills it with all table names and clears the typed text.
     * Closing the popup regenerates the script, so picking a table updates the LIKE clause.
     */
    private void registerUpdateEvent(JComboBox comboBox) {
        comboBox.setEditable(true);
        updateLikeList("");
        comboBox.getEditor().setItem("");
        comboBox.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent event) {

            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                updateSql();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        comboBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(final KeyEvent e) {
                // Arrow keys move through the popup and must not rebuild the list, or the
                // highlighted choice would be lost.
                if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
                    return;
                }
                // Rebuilding the items can change the editor text, so the trimmed input is read
                // first and written back afterwards. Enter rebuilds the list but leaves the popup
                // closed, while any other key reopens it with the filtered names.
                comboBox.hidePopup();
                String input = comboBox.getEditor().getItem().toString().trim();
                updateLikeList(input);
                comboBox.getEditor().setItem(input);
                if (e.getKeyCode() != KeyEvent.VK_ENTER) {
                    comboBox.showPopup();
                }
            }
        });
    }

    private void updateLikeList(String input) {
        likeTable.removeAllItems();
        for (String name : odpsProject.getTableNames()) {
            // Keeps table names that contain the input as a substring; "ord" keeps "orders" and
            // "user_order", and empty input keeps every name.
            if (name.contains(input) || input.length() == 0) {
                likeTable.addItem(name);
            }
        }
    }

    // run script
    private void submitScript() {
        // Submits the editor's current text, including manual edits, not the last generated
        // script, and leaves that text in the shared buffer for the editor button and the metadata
        // refresh.
        script.setLength(0);
        script.append(editor.getEditor().getDocument().getText());
        OdpsEx odps = OdpsExUtil.getOdpsEx(odpsProject, false);

        Task task = new SQLTask();
        ((SQLTask) task).setQuery(script.toString());
        task.setName(StudioBundle.msg("table.editor.task.name"));
        task.setComment(StudioBundle.msg("table.editor.task.comment"));
        // The settings ask for script submit mode and the odps2 type system, so multi-statement
        // scripts and newer column types are accepted.
        task.setProperty("settings", "{\"odps.sql.submit.mode\":\"script\", \"odps.sql.type.system.odps2\":\"true\"}");
        InstanceEx instance = null;

        try {
            instance = odps.instances().create(odps.getDefaultProject(), task,
                1, "", StudioBundle.msg("table.editor.task.name"));
            // Blocks this background thread until the instance ends. On failure the first task
            // result's text is shown as the message.
            instance.waitForSuccess();
            if (instance.isSuccessful()) {
                finishRunning("SUCCESS", null);
            } else {
                finishRunning("FAILED", instance.getTaskResultsWithFormat().values().iterator().next()
                    .getString());
            }
            // Re-enabled on both the success and failure paths so the user can run again after
            // returning from the running panel.
            executeBtn.setEnabled(true);
            //refresh meta
            ScriptUtil.refreshMeta(script.toString(), project, odpsProject);
        } catch (Exception e) {
            // Any exception, from creating or waiting on the instance or from the metadata
            // refresh, is reported as FAILED with its message.
            executeBtn.setEnabled(true);
            finishRunning("FAILED", e.getMessage());
        }
    }
}
