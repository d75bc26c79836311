/*
 * Provides an editable table of partition columns for a table DDL builder, where each row is a
 * ColumnEntity marked as a partition and edited through name, type and comment cells. Every cell
 * edit, add, remove and reset ends in updateTable, which refreshes the view through the base class
 * and then pushes the current partition list to the linked ColumnTab so both tabs stay consistent.
 * The ColumnTab link is set after construction through setColumnTab; until then only the table
 * itself is refreshed.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.tab;

import com.aliyun.odps.studio.intellij.ddlbuilder.BaseDecoratorComponent;
import com.aliyun.odps.studio.intellij.ddlbuilder.cellEditor.PartitionTypeEditor;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.ColumnEntity;
import com.intellij.ui.AnActionButton;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import javax.swing.table.TableCellEditor;

import org.jetbrains.annotations.Nullable;

public class PartitionTab extends BaseDecoratorComponent<ColumnEntity> {

    /**
     * Null until setColumnTab is called, and while null no partition updates are forwarded.
     */
    private ColumnTab columnTab;

    public PartitionTab() {
        super(true);
        initTable();
    }

    public void setColumnTab(ColumnTab columnTab) {
        this.columnTab = columnTab;
    }

    private ColumnInfo<ColumnEntity, String> header1 = new ColumnInfo<ColumnEntity, String>("name") {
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
            // Each setter ends with updateTable so the edit is both redrawn and forwarded to the
            // column tab.
            updateTable();
        }
    };

    private ColumnInfo<ColumnEntity, String> header2 = new ColumnInfo<ColumnEntity, String>("type") {
        @Nullable
        @Override
        public String valueOf(ColumnEntity o) {
            // The cell shows the type detail string, not the bare type.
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
            // The editor's value must contain an underscore: with limit 2, "DECIMAL_10,2" gives
            // type "DECIMAL" and typeInfo "10,2", and any further underscores stay in typeInfo.
            columnEntity.setType(param[0]);
            columnEntity.setTypeInfo(param[1]);
            updateTable();
        }

        @Nullable
        @Override
        public TableCellEditor getEditor(ColumnEntity columnEntity) {
            // A new editor bound to this row's entity is built for every edit.
            return new PartitionTypeEditor(columnEntity);
        }
    };

    private ColumnInfo<ColumnEntity, String> header4 = new ColumnInfo<ColumnEntity, String>("comment") {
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
        this.tableModel = new ListTableModel<>(
            new ColumnInfo[] {
                header1,
                header2,
                header4
            },
            displayEntities,
            0);

        this.tableView.setModelAndUpdateColumns(tableModel);
    }

    @Override
    public void updateTable() {
        super.updateTable();

        // Skips forwarding when no column tab is linked yet or the list is null.
        if (columnTab != null && displayEntities != null) {
            columnTab.updatePartitions(displayEntities);
        }
    }

    @Override
    protected void add(AnActionButton anActionButton) {
        // The counter is post-incremented, so after reset the adds are named "partiton_col1", then
        // "partiton_col2", and so on.
        String name = "partiton_col"+index++;
        ColumnEntity e = new ColumnEntity(name, "BIGINT");
        e.setPartition(true);
        displayEntities.add(e);
        updateTable();
    }

    @Override
    protected void remove(AnActionButton anActionButton) {
        // Removes the first element equal to the selected entity; if no element matches, the list
        // is unchanged but the table is still refreshed.
        displayEntities.remove(selectedEntity);
        updateTable();
    }

    public void reset() {
        displayEntities.clear();
        // Restarting at 1 makes generated names begin again from "partiton_col1".
        index = 1;
        updateTable();
    }
}
