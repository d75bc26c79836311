/*
 * Defines a job table column whose cells are drawn by a plain DefaultTableCellRenderer centred
 * horizontally, installed after JobTableColumn has taken the arguments.
 */
package com.aliyun.odps.studio.job.info;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The quota a queued job uses, as "cpu/memory" text, centred.
 */
public class QuotaTableColumn extends JobTableColumn {
    public QuotaTableColumn(String columnName, int index, int width, boolean hidden, boolean permanetRemoved) {
        super(columnName, index, width, hidden, permanetRemoved);
        // One renderer instance serves every cell of this column.
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        setCellRenderer(renderer);
    }
}
