/*
 * Defines a job table column that shows a user by staff nickname, falling back to the account
 * name, through a renderer that each constructor attaches directly or by delegating.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.studio.account.InnerUserInfo;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class JobOwnerColumn extends JobTableColumn {

    public JobOwnerColumn(String columnName, int index, boolean hidden) {
        this(columnName, index, hidden, false);
    }

    public JobOwnerColumn(String columnName, int index, boolean hidden, boolean permamentRemoved) {
        super(columnName, index, hidden, permamentRemoved);
        setCellRenderer(new OwnerInfoCellRenderer());
    }

    public JobOwnerColumn(String columnName, int index, int width, boolean hidden, boolean permamentRemoved) {
        super(columnName, index, width, hidden, permamentRemoved);
        setCellRenderer(new OwnerInfoCellRenderer());
    }

    private static class OwnerInfoCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Update always
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // The value must be an InnerUserInfo or null, since any other type fails the cast. For
            // a user, the text is the nickname, or the account when the nickname is null, and the
            // tooltip is the account. For null, the text set by the default handling stays as it
            // is.
            if (null != value) {
                InnerUserInfo user = (InnerUserInfo) value;
                setText(user.getStaffNickName() == null ? user.getAliyunAccount() : user.getStaffNickName());
                setToolTipText(user.getAliyunAccount());
            }

            return this;
        }
    }
}
