/*
 * Shows an existing table's columns in an editable table with name, type and comment headers, and
 * lets new columns be appended. Edits go straight into the ColumnEntity objects, which this tab
 * shares with the caller's list. originals keeps those objects in order, so reset can undo renames
 * and comment changes and drop added rows. Each header's setValue writes the entity and then calls
 * updateTable to refresh the view.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.tab;

import com.aliyun.odps.studio.intellij.ddlbuilder.BaseDecoratorComponent;
import com.aliyun.odps.studio.intellij.ddlbuilder.cellEditor.ColumnTypeEditor;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.ColumnEntity;
import com.intellij.ui.AnActionButton;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableCellEditor;

import org.jetbrains.annotations.Nullable;

/**
 * Table tab for the columns of an existing table: its columns may be renamed and commented, and
 * new columns (with a type) added after them. Only added columns can be removed again.
 */
public class AlterColumnTab extends BaseDecoratorComponent<ColumnEntity> {

    /**
     * A copy of the given list, so later changes to the caller's list don't reach it; its entries
     * are the same entity objects the table edits.
     */
    private final List<ColumnEntity> originals;

    public AlterColumnTab(List<ColumnEntity> columns) {
        super(true);
        this.originals = columns == null ? new ArrayList<>() : new ArrayList<>(columns);
        // The header fields are already set by their initializers at this point, so the model can
        // be built from them; the originals are shown only after the model exists.
        initTable();
        displayEntities.addAll(originals);
        updateTable();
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
            // the type of a column the table already has cannot be altered here
            return columnEntity.isNewAdded();
        }

        @Override
        public void setValue(ColumnEntity columnEntity, String s) {
            // the editor delivers "<type>_<typeInfo>"
            String[] param = s.split("_", 2);
            // Splits at the first underscore only, so the value must contain one and the type info
            // may contain more, e.g. "A_b_c" gives type "A" and info "b_c".
            columnEntity.setType(param[0]);
            columnEntity.setTypeInfo(param[1]);
            updateTable();
        }

        @Nullable
        @Override
        public TableCellEditor getEditor(ColumnEntity columnEntity) {
            // A new editor is built for each edit, bound to the row's entity.
            return new ColumnTypeEditor(columnEntity);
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
        this.tableModel = new ListTableModel<>(
            new ColumnInfo[] {nameHeader, typeHeader, commentHeader},
            displayEntities,
            0);
        this.tableView.setModelAndUpdateColumns(tableModel);
    }

    @Override
    protected void add(AnActionButton anActionButton) {
        // Names count up from the inherited index, e.g. with index 1, new_col1 then new_col2; new
        // columns start as STRING.
        ColumnEntity e = new ColumnEntity("new_col" + index++, "STRING");
        e.setNewAdded(true);
        displayEntities.add(e);
        updateTable();
    }

    @Override
    protected void remove(AnActionButton anActionButton) {
        // Rows the table already had are ignored, so removal never drops an existing column.
        if (selectedEntity != null && selectedEntity.isNewAdded()) {
            displayEntities.remove(selectedEntity);
            updateTable();
        }
    }

    /**
     * Back to the table's columns as they are: added columns are dropped and edits undone.
     */
    public void reset() {
        displayEntities.clear();
        for (ColumnEntity o : originals) {
            // Only names and comments are restored; the type cell is editable only for entities
            // marked as newly added.
            o.setName(o.getOriginalName());
            o.setComment(o.getOriginalComment());
            displayEntities.add(o);
        }
        // After a reset, added-column names start again from new_col1.
        index = 1;
        updateTable();
    }
}
