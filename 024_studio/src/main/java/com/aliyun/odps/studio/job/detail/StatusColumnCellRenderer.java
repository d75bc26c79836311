package com.aliyun.odps.studio.job.detail;

import com.aliyun.odps.studio.component.util.ColorUtil;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A status cell of a job detail table, coloured by the status it names.
 */
public class StatusColumnCellRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass call sets text, background and selection colours first; only the
        // foreground is changed afterwards.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The renderer is reused for every cell, so the colour is set on each call, null included,
        // keeping one row's colour from carrying into the next.
        setForeground(value == null ? null : ColorUtil.getColorByStatus(value.toString()));
        return this;
    }
}
