/*
 * Provides the editable one-column table of cluster column names for the index editor. When a
 * sort-column panel is linked, each new column is also offered to it and each rename is passed to
 * it, which keeps sort entries naming existing columns. The table's rows are the inherited
 * displayEntities list, preloaded from the given index entity.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.panel;

import com.aliyun.odps.studio.intellij.ddlbuilder.BaseDecoratorComponent;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.ColumnNameEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.IndexEntity;
import com.intellij.ui.AnActionButton;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import org.jetbrains.annotations.Nullable;

public class ClusterColumnPanel extends BaseDecoratorComponent<ColumnNameEntity> {

    /**
     * Optional link set after construction; while it is null, adds and renames affect this table
     * only.
     */
    private ClusterSortColumnPanel sortColumnPanel;

    public void setSortColumnPanel(ClusterSortColumnPanel sortColumnPanel) {
        this.sortColumnPanel = sortColumnPanel;
    }

    private ColumnInfo<ColumnNameEntity, String> header1 = new ColumnInfo<ColumnNameEntity, String>("") {
        @Nullable
        @Override
        public String valueOf(ColumnNameEntity o) {
            return o.getName();
        }

        @Override
        public boolean isCellEditable(ColumnNameEntity o) {
            return true;
        }

        // The sort panel is told about the rename before the entity changes, because alterName
        // matches rows by the old name, which is still readable here.
        @Override
        public void setValue(ColumnNameEntity o, String s) {
            if (sortColumnPanel != null) {
                sortColumnPanel.alterName(o.getName(), s);
            }

            o.setName(s);
            updateTable();
        }
    };


    /**
     * A null entity starts an empty table. Otherwise the counter starts at the preloaded row
     * count, so with two existing columns the first added one is named "col2".
     */
    public ClusterColumnPanel(IndexEntity entity) {
        super(false);

        if (entity != null) {
            displayEntities.addAll(entity.getColumns());
            index = displayEntities.size();
        }

        initTable();
    }


    @Override
    protected void initTable() {
        tableModel = new ListTableModel(new ColumnInfo[]{header1,}, displayEntities, 0);
        tableView.setModelAndUpdateColumns(tableModel);
    }

    /**
     * The generated name comes from the counter, which then moves on. The sort panel skips the new
     * entity if it already lists that name.
     */
    @Override
    protected void add(AnActionButton anActionButton) {
        String name = "col" + (index++);
        ColumnNameEntity entity = new ColumnNameEntity(name);
        displayEntities.add(entity);
        updateTable();

        if (sortColumnPanel != null) {
            sortColumnPanel.add(entity);
        }
    }

    @Override
    protected void remove(AnActionButton anActionButton) {
        displayEntities.remove(selectedEntity);
        updateTable();
    }

}
