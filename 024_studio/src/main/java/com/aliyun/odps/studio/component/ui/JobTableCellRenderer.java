package com.aliyun.odps.studio.component.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a job table cell as its text and shows the whole text as tooltip, so values cut off by a
 * narrow column can still be read.
 */
@SuppressWarnings("serial")
public class JobTableCellRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // One renderer draws every cell, so the tooltip is set, or cleared to null, each call;
        // otherwise one cell's tooltip would show on another.
        setToolTipText(value == null ? null : value.toString());
        return this;
    }
}
