/*
 * Shows an instance's source. The upper split area lists each task from the source XML as a
 * name/value table plus settings editors, and the lower area holds the query script editor.
 * setSourceXml parses the XML through the IDE's PSI and pulls any Config property named "settings"
 * into settingsJson. setCommandText builds the script editor once and afterwards only replaces its
 * text. setSwitchCombobox adds a selector that loads one query per job. settingsJson is only
 * filled by setSourceXml, so a SQL script gets the settings attached only if the source XML was
 * set first.
 */
package com.aliyun.odps.studio.intellij.job.ui.tab;

import com.alibaba.fastjson.JSON;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.JTableEx;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.job.manager.InstanceService;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.aliyun.odps.studio.job.submit.SetCommand;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.components.JBTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

public class InstanceSourcePane extends JPanel {
    /**
     * The Config property whose value is taken out of the table and shown as JSON and as a set
     * command.
     */
    private static final String SETTINGS_KEY = "settings";

    /**
     * Header shared by every task table: a name column and a value column.
     */
    private static Vector<String> BASIC_INFO_TABLE_COLUMN = new Vector<>(
            CollectionsUtil.newArrayList(
                    StudioBundle.msg("jobExplorerView.basicView.basicInfoHeader.name"),
                    StudioBundle.msg("jobExplorerView.basicView.basicInfoHeader.value")));

    private StudioUI.SplitPane mainPanel = StudioUIManager.getInstance().getUI()
            .createNativeSplitPane(StudioUI.Orientation.VERTICAL, 0.4f);

    private Project project;
    private String instanceId;
    private JPanel configInfoPane;
    private JPanel queryPane;

    private TextEditor settingsJsonEditor;
    private TextEditor settingsCommandEditor;
    private TextEditor scriptEditor;

    private JComboBox<SessionQueryData> sessionQueryComboBox;

    /**
     * Set by processXmlConfig. If several tasks carry settings, the last non-blank value wins.
     */
    private String settingsJson;

    public InstanceSourcePane(Project project, String instanceId) {
        this.project = project;
        this.instanceId = instanceId;
        createUI();
        // Placeholder shown until setSourceXml finds at least one task.
        setConfigInfo("Loading...");
    }

    private void createUI() {
        setLayout(new BorderLayout());
        add(mainPanel.getComponent());

        configInfoPane = new JPanel();
        configInfoPane.setLayout(new BoxLayout(configInfoPane, BoxLayout.Y_AXIS));
        configInfoPane.setAlignmentX(Component.LEFT_ALIGNMENT);

        queryPane = new JPanel();
        queryPane.setLayout(new BorderLayout());
        queryPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        queryPane.setBorder(
                BorderFactory.createTitledBorder(StudioBundle.msg("jobExplorerView.sourceView.script.title")));

        mainPanel.setFirstComponent(configInfoPane);
        mainPanel.setSecondComponent(queryPane);
    }

    public void setSourceXml(String xml) {
        XmlTag[] taskList = getTaskXmlTags(xml);

        // When no Tasks element or no child exists, only the message is shown and any earlier task
        // tables are removed.
        if (taskList != null && taskList.length > 0) {
            configInfoPane.removeAll();

            // Each child of Tasks becomes one table, with a 5 pixel gap after it.
            for (XmlTag task : taskList) {
                configInfoPane.add(createTaskInfoPanel(task));
                configInfoPane.add(Box.createVerticalStrut(5));
            }

            // This must follow the loop, because createTaskInfoPanel fills settingsJson while it
            // builds the tables.
            if (StringUtil.isNotBlank(settingsJson)) {
                // Old settings editors are disposed before new ones are made, so repeated calls do
                // not leave editors behind.
                InstanceService.disposeEditor(settingsJsonEditor);
                InstanceService.disposeEditor(settingsCommandEditor);

                JBTabbedPane tabbedPane = new JBTabbedPane();
                settingsJsonEditor = InstanceService.createJsonEditor(project, instanceId + "_json", settingsJson);
                tabbedPane.add("settings", settingsJsonEditor.getComponent());

                // If the JSON cannot be turned into set commands, the error is printed and only
                // the settings tab is shown.
                try {
                    String setSql = SetCommand.toSetCommand(settingsJson);
                    settingsCommandEditor = InstanceService.createTextEditor(project, instanceId + "_set", setSql);
                    tabbedPane.add("command", settingsCommandEditor.getComponent());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                configInfoPane.add(tabbedPane);
            }
        } else {
            setConfigInfo("task xml tag not found!");
        }
    }

    public void setCommandText(StudioOdpsProject odpsProject, String taskType, String commandText) {
        // Once the editor exists, later calls only replace its text; odpsProject and taskType are
        // then ignored.
        if (scriptEditor != null) {
            setQueryScript(commandText);
            return;
        }

        // SQL and SQLRT, compared case-insensitively, get an ODPS script file carrying the
        // settings map. Other task types get a plain text editor.
        boolean isSqlScript = "SQL".equalsIgnoreCase(taskType) || "SQLRT".equalsIgnoreCase(taskType);
        String fileName = instanceId + " query";
        if (isSqlScript) {
            OdpsScriptVirtualFile scriptFile =
                    new OdpsScriptVirtualFile(odpsProject, fileName, commandText, false, true);
            if (StringUtil.isNotBlank(settingsJson)) {
                scriptFile.setSettingsMap(JSON.parseObject(settingsJson));
            }
            scriptFile.setWritable(true);
            scriptEditor = InstanceService.createEditor(project, scriptFile);
        } else {
            scriptEditor = InstanceService.createTextEditor(project, fileName, commandText);
        }

        JComponent sqlView = scriptEditor.getComponent();
        // Set preferred height
        sqlView.setPreferredSize(new Dimension(sqlView.getPreferredSize().width, 400));
        // removeAll also drops a selector panel that setSwitchCombobox added earlier, and that
        // panel is built only once. So setCommandText must come before setSwitchCombobox for the
        // selector to stay visible.
        queryPane.removeAll();
        // Added without a constraint, so the editor fills the BorderLayout centre beneath any
        // selector in NORTH.
        queryPane.add(sqlView);
    }

    public VirtualFile getVirtualFile() {
        return InstanceService.getEditorVirtualFile(scriptEditor);
    }

    public void setSwitchCombobox(List<SessionQueryData> queryDatas) {
        // The selector row is built on the first call only; later calls just swap the model.
        if (sessionQueryComboBox == null) {
            JPanel switchQueryPanel = new JPanel();
            switchQueryPanel.setLayout(new BoxLayout(switchQueryPanel, BoxLayout.X_AXIS));
            switchQueryPanel.add(new JLabel(StudioBundle.msg("jobExplorerView.sourceView.script.sessionType.fuxiJob.label")));
            switchQueryPanel.add(Box.createHorizontalStrut(5));

            sessionQueryComboBox = new ComboBox<>();
            // Item events fire for both deselect and select. Each one reloads the query of
            // whatever item is currently selected.
            sessionQueryComboBox.addItemListener(e -> {
                SessionQueryData queryData = (SessionQueryData) sessionQueryComboBox.getSelectedItem();
                setQueryScript(queryData.getQuery());
            });

            switchQueryPanel.add(sessionQueryComboBox);
            switchQueryPanel.add(Box.createHorizontalGlue());
            queryPane.add(switchQueryPanel, BorderLayout.NORTH);
        }

        // A new DefaultComboBoxModel starts with its first item selected and fires no item event.
        // So one item is loaded directly, several items move the selection to the last one (3
        // items give index 2) so the listener loads it, and zero items clear the script.
        sessionQueryComboBox.setModel(new DefaultComboBoxModel<>(new Vector<>(queryDatas)));
        int count = sessionQueryComboBox.getItemCount();
        if (count == 0) {
            setQueryScript("");
        } else if (count == 1) {
            setQueryScript(sessionQueryComboBox.getItemAt(0).getQuery());
        } else {
            sessionQueryComboBox.setSelectedIndex(count - 1);
        }
    }

    private void setConfigInfo(String text) {
        configInfoPane.removeAll();
        JLabel loadLb = new JLabel(text);
        loadLb.setAlignmentX(Component.CENTER_ALIGNMENT);
        loadLb.setAlignmentY(Component.TOP_ALIGNMENT);
        configInfoPane.add(loadLb);
    }

    /**
     * Builds a throwaway PSI XML file from the text and returns the children of the root's first
     * Tasks element. It returns null when there is no root or no Tasks element.
     */
    private XmlTag[] getTaskXmlTags(String xml) {
        PsiFile psiFile = PsiFileFactory.getInstance(project)
                .createFileFromText(instanceId + "_sourceXml", XMLLanguage.INSTANCE, xml);
        XmlFile xmlFile = (XmlFile) psiFile;
        if (xmlFile != null) {
            XmlTag rootTag = xmlFile.getDocument().getRootTag();
            XmlTag tasks = rootTag == null ? null : rootTag.findFirstSubTag("Tasks");
            if (tasks != null) {
                return tasks.getSubTags();
            }
        }
        return null;
    }

    /**
     * Does nothing before the editor exists. The change is queued on the event thread and run as a
     * write action, since document edits need both. A read-only document is unlocked for the edit
     * and locked again.
     */
    private void setQueryScript(String script) {
        if (scriptEditor != null) {
            EventQueue.invokeLater(() -> {
                ApplicationManager.getApplication().runWriteAction(() -> {
                    boolean isWritable = scriptEditor.getEditor().getDocument().isWritable();
                    if (!isWritable) {
                        scriptEditor.getEditor().getDocument().setReadOnly(false);
                        scriptEditor.getEditor().getDocument().setText(script);
                        scriptEditor.getEditor().getDocument().setReadOnly(true);
                    } else {
                        scriptEditor.getEditor().getDocument().setText(script);
                    }
                });
            });
        }
    }

    /**
     * Turns one task element into a table. Name sets the title of the shared config pane, not of
     * this table, so with several tasks the last one's name shows. Config expands into one row per
     * property, and any other child becomes a single row.
     */
    private JComponent createTaskInfoPanel(XmlTag item) {
        Vector<Vector<String>> configData = new Vector<>();
        for (XmlTag field : item.getSubTags()) {
            switch (field.getName()) {
                case "Name":
                    configInfoPane.setBorder(BorderFactory.createTitledBorder(
                            item.getName() + ": " + field.getValue().getTrimmedText()));
                    break;
                case "Config":
                    configData.addAll(processXmlConfig(field));
                    break;
                default:
                    Vector<String> rowData = new Vector<>();
                    rowData.add(field.getName());
                    rowData.add(field.getValue().getTrimmedText());
                    configData.add(rowData);
                    break;
            }
        }
        return buildConfigTable(configData);
    }

    private Vector<Vector<String>> processXmlConfig(XmlTag field) {
        Vector<Vector<String>> result = new Vector<>();
        for (XmlTag property : field.getSubTags()) {
            // Each property must have both Name and Value children; if one is missing,
            // findFirstSubTag returns null and this line throws.
            String name = property.findFirstSubTag("Name").getValue().getTrimmedText();
            String value = property.findFirstSubTag("Value").getValue().getTrimmedText();

            // A non-blank settings value goes to settingsJson instead of a table row. A blank one
            // stays in the table.
            if (SETTINGS_KEY.equals(name) && StringUtil.isNotBlank(value)) {
                settingsJson = value;
            } else {
                Vector<String> row = new Vector<>();
                row.add(name);
                row.add(value);
                result.add(row);
            }
        }

        return result;
    }

    private JTableEx buildConfigTable(Vector<Vector<String>> configData) {
        // Every cell is read-only.
        DefaultTableModel model = new DefaultTableModel(configData, BASIC_INFO_TABLE_COLUMN) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;//This causes all cells to be not editable
            }
        };

        JTableEx table = new JTableEx(model);
        table.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Keeps a 20/80 split between the columns on each resize; a total of 500 gives 100
                // and 400. Widths are only set when they differ, so an unchanged layout is left
                // alone.
                int width = table.getColumnModel().getTotalColumnWidth();
                int nameWidth = width * 2 / 10;
                int valueWidth = width * 8 / 10;
                if (nameWidth != table.getColumnModel().getColumn(0).getWidth()
                        || valueWidth != table.getColumnModel().getColumn(1).getWidth()) {
                    table.getColumnModel().getColumn(0).setWidth(nameWidth);
                    table.getColumnModel().getColumn(0).setPreferredWidth(nameWidth);
                    table.getColumnModel().getColumn(1).setWidth(valueWidth);
                    table.getColumnModel().getColumn(1).setPreferredWidth(valueWidth);
                }
            }
        });
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowSelectionAllowed(true);
        return table;
    }

    /**
     * Releases the script and both settings editors.
     */
    public void dispose() {
        InstanceService.disposeEditor(scriptEditor);
        InstanceService.disposeEditor(settingsJsonEditor);
        InstanceService.disposeEditor(settingsCommandEditor);
    }

    /**
     * One selector entry pairing a job name with its query. toString returns the job name, which
     * is the text the combo box shows.
     */
    public static class SessionQueryData {
        private String fuxiJobName;
        private String query;

        public SessionQueryData(String fuxiJobName, String query) {
            this.fuxiJobName = fuxiJobName;
            this.query = query;
        }

        public String getFuxiJobName() {
            return fuxiJobName;
        }

        public void setFuxiJobName(String fuxiJobName) {
            this.fuxiJobName = fuxiJobName;
        }

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        @Override
        public String toString() {
            return fuxiJobName;
        }
    }
}
