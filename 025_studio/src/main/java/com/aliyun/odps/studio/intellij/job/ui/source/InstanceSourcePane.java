/*
 * Shows an instance's source in a vertical split: the upper part lists each task's settings as
 * read-only name/value tables built from an XML document, and the lower part shows a query script
 * in an IntelliJ text editor. The constructor lays out both parts and puts a "Loading..." label in
 * the upper one until setSourceInfo(XmlFile) fills it. setSourceInfo(TextEditor) installs the
 * editor that setQueryScript writes into, and setSwitchCombobox adds a selector whose choice
 * decides which session query that editor shows. While the tables are built, a non-blank
 * "settings" config value is parsed into the map returned by getSettingsMap.
 */
package com.aliyun.odps.studio.intellij.job.ui.source;

import com.alibaba.fastjson.JSON;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.JTableEx;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class InstanceSourcePane extends JPanel {
    /**
     * Two headers shared by every task table, so each row holds exactly a name and a value.
     */
    private static Vector<String> BASIC_INFO_TABLE_COLUMN = new Vector<>(
            CollectionsUtil.newArrayList(new String[]{
                    StudioBundle.msg("jobExplorerView.basicView.basicInfoHeader.name"),
                    StudioBundle.msg("jobExplorerView.basicView.basicInfoHeader.value")}));
    private StudioUI.SplitPane mainPanel = StudioUIManager.getInstance().getUI()
            .createNativeSplitPane(StudioUI.Orientation.VERTICAL, 0.5f);
    private JPanel configInfoPane;
    private JPanel queryPane;
    private JComboBox<SessionQueryData> sessionQueryComboBox;

    /**
     * Set by setSourceInfo(TextEditor) and read only inside the deferred writes of setQueryScript,
     * so it must be installed before any queued script write runs.
     */
    private volatile TextEditor textEditor;
    /**
     * Parsed "settings" config value; null until one is found, and a later task's value replaces
     * an earlier one.
     */
    private Map settingsMap;

    /**
     * Creates new form InstanceSourcePane
     */
    public InstanceSourcePane() {
        createUI();
        initLoadingInfo();
    }

    private void createUI() {
        this.setLayout(new BorderLayout());
        this.add(mainPanel.getComponent());

        configInfoPane = new JPanel();
        configInfoPane.setLayout(new BoxLayout(configInfoPane, BoxLayout.Y_AXIS));
        configInfoPane.setAlignmentX(Component.LEFT_ALIGNMENT);

        queryPane = new JPanel();
        queryPane.setLayout(new BorderLayout());
        queryPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        queryPane.setBorder(
                BorderFactory.createTitledBorder(
                        StudioBundle.msg("jobExplorerView.sourceView.script.title")));

        mainPanel.setFirstComponent(configInfoPane);
        mainPanel.setSecondComponent(queryPane);
    }

    private void initLoadingInfo() {
        JLabel loadLb = new JLabel("Loading...");
        loadLb.setAlignmentX(Component.CENTER_ALIGNMENT);
        loadLb.setAlignmentY(Component.TOP_ALIGNMENT);
        configInfoPane.add(loadLb);
    }

    /**
     * Must run on the event thread. Rebuilds the upper pane from the first "Tasks" tag under the
     * root, one panel per child tag with a 5-pixel gap after each, and removes the placeholder
     * only when sub tags are returned. A null file instead adds a not-found label after the pane's
     * current contents.
     */
    public void setSourceInfo(XmlFile xmlFile) {
        assert SwingUtilities.isEventDispatchThread() :
                "Method must been call in event dispatch thread.";

        if (xmlFile != null) {
            XmlTag tasks = xmlFile.getDocument().getRootTag().findFirstSubTag("Tasks");
            XmlTag taskList[] = tasks.getSubTags();
            if (null != taskList) {
                configInfoPane.removeAll();
                for (XmlTag task : taskList) {
                    JPanel taskPanel = createTaskInfoPanel(task);
                    configInfoPane.add(taskPanel);
                    configInfoPane.add(Box.createVerticalStrut(5));
                }
            }
            // Keeps the current preferred width but fixes the preferred height at 300, with the
            // size capped at 3000 by 500.
            configInfoPane.setPreferredSize(
                    new Dimension(configInfoPane.getPreferredSize().width, 300));
            configInfoPane.setMaximumSize(new Dimension(3000, 500));
        } else {
            JLabel loadLb = new JLabel("Source Xml not find!");
            loadLb.setAlignmentX(Component.CENTER_ALIGNMENT);
            loadLb.setAlignmentY(Component.TOP_ALIGNMENT);
            configInfoPane.add(loadLb);
            configInfoPane.setPreferredSize(
                    new Dimension(configInfoPane.getPreferredSize().width, 300));
            configInfoPane.setMaximumSize(new Dimension(3000, 500));
        }
    }

    /**
     * The first call builds the selector row once, at the top of the script pane; later calls only
     * swap its model.
     */
    public void setSwitchCombobox(List<SessionQueryData> queryDatas) {
        if (sessionQueryComboBox == null) {
            JPanel switchQueryPanel = new JPanel();
            switchQueryPanel.setLayout(new BoxLayout(switchQueryPanel, BoxLayout.X_AXIS));
            switchQueryPanel.add(
                    new JLabel(
                            StudioBundle.msg(
                                    "jobExplorerView.sourceView.script.sessionType.fuxiJob.label")));
            switchQueryPanel.add(Box.createHorizontalStrut(5));
            sessionQueryComboBox = new ComboBox();
            // Each selection change writes the chosen entry's query into the editor.
            sessionQueryComboBox.addItemListener(
                    e -> {
                        SessionQueryData queryData =
                                (SessionQueryData) sessionQueryComboBox.getSelectedItem();
                        setQueryScript(queryData.getQuery());
                    });
            switchQueryPanel.add(sessionQueryComboBox);
            switchQueryPanel.add(Box.createHorizontalGlue());
            queryPane.add(switchQueryPanel, BorderLayout.NORTH);
        }

        sessionQueryComboBox.setModel(
                new DefaultComboBoxModel<SessionQueryData>(new Vector(queryDatas)));

        // A new non-empty model already holds its first item as selected, so selecting index 0
        // would fire no item event. A single item is therefore written directly and an empty list
        // clears the editor. With more items, picking the last one fires the listener, for example
        // index 2 of three.
        int count = sessionQueryComboBox.getItemCount();
        if (count == 0) {
            setQueryScript("");
        } else if (count == 1) {
            setQueryScript(sessionQueryComboBox.getItemAt(0).getQuery());
        } else {
            sessionQueryComboBox.setSelectedIndex(count - 1);
        }
    }

    /**
     * Queues the change on the event thread inside a write action, as IntelliJ requires for
     * document edits, so the text appears only after this method returns.
     */
    private void setQueryScript(String script) {
        EventQueue.invokeLater(
                () ->
                        ApplicationManager.getApplication()
                                .runWriteAction(
                                        () -> {
                                            // a read-only document is unlocked only while the text is replaced
                                            boolean isWritable =
                                                    textEditor
                                                            .getEditor()
                                                            .getDocument()
                                                            .isWritable();
                                            if (!isWritable) {
                                                textEditor
                                                        .getEditor()
                                                        .getDocument()
                                                        .setReadOnly(false);
                                                textEditor
                                                        .getEditor()
                                                        .getDocument()
                                                        .setText(script);
                                                textEditor
                                                        .getEditor()
                                                        .getDocument()
                                                        .setReadOnly(true);
                                            } else {
                                                textEditor.getEditor().getDocument().setText(script);
                                            }
                                        }));
    }

    /**
     * Must run on the event thread; a null editor is ignored. The editor fills the centre of the
     * script pane, below the selector row placed at the top, with a preferred height of 400
     * pixels.
     */
    public void setSourceInfo(TextEditor sqlEditor) {
        assert SwingUtilities.isEventDispatchThread() :
                "Method must been call in event dispatch thread.";
        if (null != sqlEditor) {
            this.textEditor = sqlEditor;
            JComponent sqlView = sqlEditor.getComponent();
            sqlView.setMaximumSize(new Dimension(3000, 600));
            sqlView.setPreferredSize(new Dimension(sqlView.getPreferredSize().width, 400));

            queryPane.add(sqlView, BorderLayout.CENTER);
        }
    }

    /**
     * Builds one titled panel for a task tag, in document order. A "Name" child sets the title
     * "<tag name>: <name>", a "Config" child adds one row per property, and any other child
     * becomes a row of its own tag name and trimmed text.
     */
    private JPanel createTaskInfoPanel(XmlTag item) {
        JPanel result = new JPanel();
        result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
        result.setAlignmentX(Component.LEFT_ALIGNMENT);

        Vector<Vector<String>> configData = new Vector<>();

        for (XmlTag field : item.getSubTags()) {
            switch (field.getName()) {
                case "Name":
                    result.setBorder(
                            BorderFactory.createTitledBorder(
                                    item.getName()
                                            + ": "
                                            + field.getValue().getTrimmedText()));
                    break;
                case "Config":
                    {
                        configData.addAll(processXmlConfig(field));
                    }
                    break;
                default:
                    {
                        // basic info
                        Vector<String> rowData = new Vector<>();
                        rowData.add(field.getName());
                        rowData.add(field.getValue().getTrimmedText());
                        configData.add(rowData);
                    }
                    break;
            }
        }

        DefaultTableModel model =
                new DefaultTableModel(configData, BASIC_INFO_TABLE_COLUMN) {
                    // The rows are for display only, so every cell refuses editing.
                    @Override
                    public boolean isCellEditable(int row, int column) {
                        return false;
                    }
                };

        JTableEx table = new JTableEx(model);
        table.addComponentListener(
                new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent e) {
                        // Splits the total width 20/80 with integer division, so 503 gives 100 and
                        // 402. Widths are reset only when they differ, so an unchanged split does
                        // nothing.
                        int width = table.getColumnModel().getTotalColumnWidth();
                        int nameWidth = width * 2 / 10;
                        int valueWidth = width * 8 / 10;
                        if ((nameWidth != table.getColumnModel().getColumn(0).getWidth())
                                || (valueWidth != table.getColumnModel().getColumn(1).getWidth())) {
                            table.getColumnModel().getColumn(0).setWidth(nameWidth);
                            table.getColumnModel().getColumn(0).setPreferredWidth(nameWidth);
                            table.getColumnModel().getColumn(1).setWidth(valueWidth);
                            table.getColumnModel().getColumn(1).setPreferredWidth(valueWidth);
                        }
                    }
                });

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowSelectionAllowed(true);

        JScrollPane scroll = new JScrollPane(table);
        scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        scroll.setBorder(BorderFactory.createEmptyBorder());

        result.add(scroll);
        return result;
    }

    /**
     * Turns each property of a Config tag into a row from its Name and Value sub tags. As a side
     * effect, a non-blank "settings" value is parsed as JSON into settingsMap.
     */
    private Vector<Vector<String>> processXmlConfig(XmlTag field) {
        Vector<Vector<String>> result = new Vector<>();

        for (XmlTag property : field.getSubTags()) {
            Vector<String> row = new Vector<>();
            final String name = property.findFirstSubTag("Name").getValue().getTrimmedText();
            final String value = property.findFirstSubTag("Value").getValue().getTrimmedText();
            row.add(name);
            row.add(value);
            if ("settings".equals(name) && StringUtil.isNotBlank(value)) {
                settingsMap = JSON.parseObject(value);
            }
            result.add(row);
        }

        return result;
    }

    public Map getSettingsMap() {
        return settingsMap;
    }

    /**
     * Releases the editor only if one was installed.
     */
    public void dispose() {
        if (null != textEditor) {
            textEditor.dispose();
        }
    }

    /**
     * Pairs a job name with its query; toString returns the name, which is what the combo box
     * shows for each entry.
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
