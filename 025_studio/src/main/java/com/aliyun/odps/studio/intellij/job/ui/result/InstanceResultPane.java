/*
 * Holds the visible result of one job instance in a vertical stack: a data view from a
 * RunningResultView, a list of output tables, or a titled message. Each setter must run on the
 * Swing event thread, and after the first content has been shown each one clears the pane before
 * adding, as tracked by hasDataPanel. Each table row's button carries the table name as its action
 * command, so viewTableDetail can look up that table's partitions in the map kept from the last
 * table list and pass both to the InstanceActionListener. When a copyable result table is shown,
 * its text is also written to a project text file that getVirtualFile returns.
 */
package com.aliyun.odps.studio.intellij.job.ui.result;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.UIUtil;
import com.aliyun.odps.studio.intellij.job.manager.InstanceService;
import com.aliyun.odps.studio.job.InstanceActionListener;
import com.google.common.collect.SetMultimap;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class InstanceResultPane extends JPanel {

    private Project project;

    private InstanceActionListener actionListener;

    /**
     * False until the first setter call; once true, the CSV and table setters clear the pane
     * before adding, so only one result view is visible at a time.
     */
    private boolean hasDataPanel;

    /**
     * Maps table name to partition names, taken from the most recent non-null table list;
     * viewTableDetail reads it when a row button is pressed.
     */
    private SetMultimap<String, String> outTablePartitionMap;

    /**
     * Text copy of the last copyable result table; it keeps its earlier value when the table text
     * is blank or copying is disabled.
     */
    private VirtualFile virtualFile;

    public InstanceResultPane(Project project, InstanceActionListener actionListener) {
        this.project = project;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.actionListener = actionListener;
    }

    public void setCsvResult(RunningResultView resultView) {
        assert SwingUtilities.isEventDispatchThread() : "must been call in swing ui thread!";

        if (hasDataPanel) {
            removeAll();
        }
        hasDataPanel = true;

        add(resultView);

        // Only a copyable table yields a text file. Its text comes from UIUtil.transToText over
        // the table, and the file is named after the instance id plus " result".
        if (resultView.getResultTable() != null && resultView.isEnableCopy()) {
            String text = UIUtil.transToText(resultView.getResultTable(), true);
            if (StringUtil.isNotBlank(text)) {
                virtualFile = InstanceService.createTextFile(
                    project, actionListener.getInstance().getId() + " result", text);
            }
        }
        validate();
    }

    public void setOutputTableResult(SetMultimap<String, String> tableNames) {
        assert SwingUtilities.isEventDispatchThread() : "must been call in swing ui thread!";

        // The table list is built before the pane is cleared. createTableListPane also replaces
        // outTablePartitionMap as a side effect.
        JPanel tablesPane = createTableListPane(tableNames);

        if (hasDataPanel) {
            removeAll();
        }
        hasDataPanel = true;

        add(tablesPane);

        revalidate();
    }

    public void setMessageResult(String title, String msg) {
        assert SwingUtilities.isEventDispatchThread() : "must been call in swing ui thread!";

        removeAll();
        hasDataPanel = true;
        add(createMsgPane(title, msg));
    }

    private JPanel createTableListPane(SetMultimap<String, String> tableNames) {
        JPanel outputTablesPane = new JPanel();
        outputTablesPane.setLayout(new BoxLayout(outputTablesPane, BoxLayout.Y_AXIS));
        outputTablesPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        outputTablesPane.setBorder(BorderFactory.createTitledBorder("Output Tables"));

        outputTablesPane.add(Box.createVerticalStrut(10));

        if (null != tableNames) {
            outTablePartitionMap = tableNames;
            // Multimap keys repeat once per partition, so they are collected into a set to give
            // one row per table. For example, keys t1, t1, t2 give two rows. HashSet order means
            // the rows come out in no fixed order.
            Set<String> uniqueTableNames = new HashSet<>(tableNames.keys());
            for (String item : uniqueTableNames) {
                JPanel tableRow = new JPanel();
                tableRow.setLayout(new BoxLayout(tableRow, BoxLayout.X_AXIS));

                tableRow.add(new JLabel("Table Name:"));
                tableRow.add(Box.createHorizontalStrut(20));
                tableRow.add(new JLabel(item));
                tableRow.add(Box.createHorizontalGlue());
                // Rows get 10 pixels of extra preferred height, and their maximum height is pinned
                // close to that so BoxLayout does not stretch them to fill the panel. The 1500
                // width cap bounds horizontal growth.
                tableRow.setPreferredSize(new Dimension(tableRow.getPreferredSize().width, tableRow.getPreferredSize().height + 10));
                tableRow.setMaximumSize(new Dimension(1500, tableRow.getPreferredSize().height + 6));
                tableRow.setAlignmentX(Component.LEFT_ALIGNMENT);

                JButton tableDetailBtn = new JButton("View Table Detail");
                // The action command carries the table name to viewTableDetail, which reads it
                // back with getActionCommand.
                tableDetailBtn.setActionCommand(item);
                tableDetailBtn.addActionListener(this::viewTableDetail);
                tableRow.add(tableDetailBtn);

                outputTablesPane.add(tableRow);
                outputTablesPane.add(Box.createVerticalStrut(20));
            }
        }
        outputTablesPane.setMaximumSize(new Dimension(1500, outputTablesPane.getPreferredSize().height));
        return outputTablesPane;
    }

    private void viewTableDetail(ActionEvent event) {
        String tableName = event.getActionCommand();
        if (null != tableName && outTablePartitionMap != null) {
            Set<String> partitons = outTablePartitionMap.get(tableName);
            // A null entry in the partition set turns the whole set into null before it goes to
            // showTableDetail. Otherwise the set from the multimap is passed as it is.
            if (partitons != null && partitons.contains(null)) {
                partitons = null;
            }
            actionListener.showTableDetail(tableName, partitons);
        }
    }

    private JPanel createMsgPane(String title, String msg) {
        JPanel msgPane = new JPanel();
        msgPane.setLayout(new BoxLayout(msgPane, BoxLayout.X_AXIS));
        msgPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        msgPane.setBorder(BorderFactory.createTitledBorder(title));
        // Caps the message box at 250 pixels tall while allowing any width, so long messages
        // scroll inside the text area.
        msgPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, 250));

        JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setText(msg);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setAlignmentX(LEFT_ALIGNMENT);
        msgPane.add(Box.createVerticalStrut(20));
        msgPane.add(scrollPane);
        msgPane.add(Box.createVerticalStrut(20));

        return msgPane;
    }

    public VirtualFile getVirtualFile() {
        return virtualFile;
    }
}
