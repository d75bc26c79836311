/*
 * Builds a fixed-size panel that stacks a title label over a read-only four-column table of status
 * history: status ID, start time, latency and status. Callers replace the whole table content with
 * setHistoryValue.
 */
package com.aliyun.odps.studio.job.queue;

import com.aliyun.odps.studio.component.ui.JTableEx;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

public class StatusHistoryPane extends JPanel {

    private JTableEx table;
    private JLabel name = new JLabel(StudioBundle.msg("jobQueueView.status.history.title"));

    private DefaultTableModel tableModel;

    /**
     * Localized headers shared by every pane and passed again on each data reset; each row vector
     * is expected to follow this four-column order.
     */
    private static Vector<String> _column = new Vector<>(Lists.newArrayList(
            StudioBundle.msg("jobQueueView.status.history.statusId"),
            StudioBundle.msg("jobQueueView.status.history.startTime"),
            StudioBundle.msg("jobQueueView.status.history.latency"),
            StudioBundle.msg("jobQueueView.status.history.status")));

    public StatusHistoryPane() {
        super();

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        name.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        // Every cell is non-editable, so the table is display only.
        tableModel = new DefaultTableModel(new Vector(), _column) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        table = new JTableEx(tableModel);
        table.setRowHeight(30);
        JScrollPane scrollPane = new JScrollPane(table,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // BoxLayout on the Y axis lines children up by their alignmentX, so the label and the
        // scroll pane both use left alignment to share one edge.
        scrollPane.setAlignmentX(JPanel.LEFT_ALIGNMENT);

        this.add(Box.createVerticalStrut(5));
        this.add(name);
        this.add(Box.createVerticalStrut(10));
        this.add(scrollPane);
        this.add(Box.createVerticalStrut(5));

        // The maximum size equals the preferred 700 by 400, so the pane does not grow past that
        // inside a box layout.
        this.setPreferredSize(new Dimension(700, 400));
        this.setMaximumSize(this.getPreferredSize());
    }

    public void setHistoryValue(Vector data) {
        // Replaces every row at once rather than appending; passing the column vector again keeps
        // the four headers.
        tableModel.setDataVector(data, _column);
    }
}
