/*
 * Holds the columns of a new table or view in an editable table whose headers depend on the view
 * flag: name, type, not null and comment for a table, only name and comment for a view. Each
 * header's setValue writes into its ColumnEntity and then calls updateTable. The add action makes
 * a STRING column with the next free default name, checked against both this tab's rows and the
 * partition list that updatePartitions last stored. remove drops the selected row, and reset
 * empties the rows and restarts the numbering.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.tab;

import com.aliyun.odps.studio.intellij.ddlbuilder.BaseDecoratorComponent;
import com.aliyun.odps.studio.intellij.ddlbuilder.cellEditor.ColumnTypeEditor;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.ColumnEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.NotNullEnum;
import com.intellij.ui.AnActionButton;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableCellEditor;

import org.jetbrains.annotations.Nullable;

/**
 * Table tab for editing the columns of a new table or view. A table's columns have name, type,
 * not null and comment; a view's columns only name and comment. The partition tab pushes its
 * partition columns here, so that column names can be kept apart from them.
 */
public class ColumnTab extends BaseDecoratorComponent<ColumnEntity> {

    /**
     * False until setView is called, so the constructor's initTable builds the table layout with
     * all four headers.
     */
    private boolean view = false;

    /**
     * Starts empty so that isNameUsed works before the partition tab first pushes its columns.
     */
    private List<ColumnEntity> partitions = new ArrayList<>();

    public ColumnTab() {
        super(true);
        initTable();
    }

    private ColumnInfo<ColumnEntity, String> nameHeader = new ColumnInfo<ColumnEntity, String>("name") {
        @Nullable
        @Override
        public String valueOf(ColumnEntity o) {
            return o.getName();
        }

        @Override
        public boolean isCellEditable(ColumnEntity columnEntity) {
            return true;
        }

        @Override
        public void setValue(ColumnEntity columnEntity, String name) {
            columnEntity.setName(name);
            updateTable();
        }
    };

    private ColumnInfo<ColumnEntity, String> typeHeader = new ColumnInfo<ColumnEntity, String>("type") {
        @Nullable
        @Override
        public String valueOf(ColumnEntity o) {
            return o.getTypeInfo();
        }

        @Override
        public boolean isCellEditable(ColumnEntity columnEntity) {
            return true;
        }

        @Override
        public void setValue(ColumnEntity columnEntity, String s) {
            // the editor delivers "<type>_<typeInfo>"
            String[] param = s.split("_", 2);
            columnEntity.setType(param[0]);
            columnEntity.setTypeInfo(param[1]);
            updateTable();
        }

        @Nullable
        @Override
        public TableCellEditor getEditor(ColumnEntity columnEntity) {
            // A fresh editor for each edit, built on the row's own entity.
            return new ColumnTypeEditor(columnEntity);
        }
    };

    private ColumnInfo<ColumnEntity, Boolean> notNullHeader = new ColumnInfo<ColumnEntity, Boolean>("not null") {
        @Nullable
        @Override
        public Boolean valueOf(ColumnEntity o) {
            // Any value other than NotNullEnum.TRUE, including null, shows as unticked.
            return o.getNotNull() == NotNullEnum.TRUE;
        }

        @Override
        public Class<?> getColumnClass() {
            // A Boolean column class makes the Swing table draw and edit the cell as a check box.
            return Boolean.class;
        }

        @Override
        public boolean isCellEditable(ColumnEntity columnEntity) {
            return true;
        }

        @Override
        public void setValue(ColumnEntity columnEntity, Boolean notNull) {
            // A null value from the editor counts as false.
            columnEntity.setNotNull(Boolean.TRUE.equals(notNull) ? NotNullEnum.TRUE : NotNullEnum.FALSE);
            updateTable();
        }
    };

    private ColumnInfo<ColumnEntity, String> commentHeader = new ColumnInfo<ColumnEntity, String>("comment") {
        @Nullable
        @Override
        public String valueOf(ColumnEntity o) {
            return o.getComment();
        }

        @Override
        public boolean isCellEditable(ColumnEntity columnEntity) {
            return true;
        }

        @Override
        public void setValue(ColumnEntity columnEntity, String s) {
            columnEntity.setComment(s);
            updateTable();
        }
    };

    @Override
    protected void initTable() {
        // Both layouts are built on the same displayEntities list, so switching with setView keeps
        // the rows and only changes which headers are shown.
        ColumnInfo[] headers = view
            ? new ColumnInfo[] {nameHeader, commentHeader}
            : new ColumnInfo[] {nameHeader, typeHeader, notNullHeader, commentHeader};
        this.tableModel = new ListTableModel<>(headers, displayEntities, 0);
        this.tableView.setModelAndUpdateColumns(tableModel);
    }

    /**
     * Switches between the columns of a view and those of a table.
     */
    public void setView(boolean view) {
        this.view = view;
        initTable();
    }

    /**
     * The partition columns now in the partition tab.
     */
    public void updatePartitions(List<ColumnEntity> partitions) {
        // Copies the list so later changes to the caller's list do not reach it, but the entities
        // themselves are shared.
        this.partitions = new ArrayList<>(partitions);
    }

    @Override
    protected void add(AnActionButton anActionButton) {
        // Default names count up from index, skipping names a column or partition already has.
        String name = "col" + index++;
        while (isNameUsed(name)) {
            name = "col" + index++;
        }
        ColumnEntity e = new ColumnEntity(name, "STRING");
        e.setNewAdded(true);
        displayEntities.add(e);
        updateTable();
    }

    private boolean isNameUsed(String name) {
        for (ColumnEntity e : displayEntities) {
            // The comparison ignores case, so an existing "COL2" also blocks "col2".
            if (name.equalsIgnoreCase(e.getName())) {
                return true;
            }
        }
        for (ColumnEntity e : partitions) {
            if (name.equalsIgnoreCase(e.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void remove(AnActionButton anActionButton) {
        displayEntities.remove(selectedEntity);
        updateTable();
    }

    public void reset() {
        displayEntities.clear();
        // Restarts the numbering so the next add tries col1 again.
        index = 1;
        updateTable();
    }
}
