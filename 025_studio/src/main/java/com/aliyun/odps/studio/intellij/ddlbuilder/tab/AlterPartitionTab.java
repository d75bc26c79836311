/*
 * Shows an existing table's partition columns in a three-column table where only the comment cell
 * can be edited, and the add and remove actions do nothing, so the rows stay the ones passed in.
 * The constructor copies the partition list into originals, builds the model and fills
 * displayEntities from that copy. reset later puts each entry's original comment back and refills
 * the display list. The list is copied but the ColumnEntity objects are shared between originals
 * and the display list, so a comment edit changes the entity itself and only reset undoes it.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.tab;

import com.aliyun.odps.studio.intellij.ddlbuilder.BaseDecoratorComponent;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.ColumnEntity;
import com.intellij.ui.AnActionButton;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Table tab for the partition columns of an existing table: only their comments can be changed,
 * and none can be added or removed. The column tab is kept for reference to the table's columns.
 */
public class AlterPartitionTab extends BaseDecoratorComponent<ColumnEntity> {

    /**
     * Copy of the partitions passed in, where null becomes an empty list, so the constructor and
     * reset never loop over null.
     */
    private final List<ColumnEntity> originals;

    private final AlterColumnTab columnTab;

    public AlterPartitionTab(List<ColumnEntity> partitions, AlterColumnTab columnTab) {
        super(true);
        this.originals = partitions == null ? new ArrayList<>() : new ArrayList<>(partitions);
        this.columnTab = columnTab;
        // initTable binds the model to displayEntities, so it has to run before the rows are added
        // and updateTable shows them.
        initTable();
        displayEntities.addAll(originals);
        updateTable();
    }

    public AlterColumnTab getColumnTab() {
        return columnTab;
    }

    /**
     * The name and type columns do not override isCellEditable, so they keep ColumnInfo's default
     * of read-only.
     */
    private ColumnInfo<ColumnEntity, String> nameHeader = new ColumnInfo<ColumnEntity, String>("name") {
        @Nullable
        @Override
        public String valueOf(ColumnEntity o) {
            return o.getName();
        }
    };

    private ColumnInfo<ColumnEntity, String> typeHeader = new ColumnInfo<ColumnEntity, String>("type") {
        @Nullable
        @Override
        public String valueOf(ColumnEntity o) {
            return o.getTypeInfo();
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
            // The entity is already changed; updateTable only redraws the row.
            updateTable();
        }
    };

    @Override
    protected void initTable() {
        this.tableModel = new ListTableModel<>(
            new ColumnInfo[] {nameHeader, typeHeader, commentHeader},
            displayEntities,
            0);
        this.tableView.setModelAndUpdateColumns(tableModel);
    }

    @Override
    protected void add(AnActionButton anActionButton) {
        // partitions of an existing table are not added here
    }

    @Override
    protected void remove(AnActionButton anActionButton) {
        // nor dropped
    }

    /**
     * Undoes comment edits.
     */
    public void reset() {
        displayEntities.clear();
        for (ColumnEntity o : originals) {
            // Restores each entity in place from its original comment, so every edit made through
            // the comment column is undone, even on entries that are no longer displayed.
            o.setComment(o.getOriginalComment());
            displayEntities.add(o);
        }
        updateTable();
    }
}
