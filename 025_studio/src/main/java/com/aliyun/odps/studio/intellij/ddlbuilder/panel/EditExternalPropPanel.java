/*
 * Provides an editable property/value table whose rows are the inherited displayEntities list,
 * starting empty. The add button appends a placeholder pair numbered from the shared counter, cell
 * edits write straight into the PropEntity, and reset empties the list.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.panel;

import com.aliyun.odps.studio.intellij.ddlbuilder.BaseDecoratorComponent;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.PropEntity;
import com.intellij.ui.AnActionButton;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import org.jetbrains.annotations.Nullable;

public class EditExternalPropPanel extends BaseDecoratorComponent<PropEntity> {

    private ColumnInfo<PropEntity, String> header1 = new ColumnInfo<PropEntity, String>("property") {
        @Nullable
        @Override
        public String valueOf(PropEntity o) {
            return o.getProperty();
        }

        @Override
        public boolean isCellEditable(PropEntity o) {
            return true;
        }

        @Override
        public void setValue(PropEntity o, String s) {
            o.setProperty(s);
            updateTable();
        }
    };


    private ColumnInfo<PropEntity, String> header2 = new ColumnInfo<PropEntity, String>("value") {
        @Nullable
        @Override
        public String valueOf(PropEntity o) {
            return o.getValue();
        }

        @Override
        public boolean isCellEditable(PropEntity o) {
            return true;
        }

        @Override
        public void setValue(PropEntity o, String s) {
            o.setValue(s);
            updateTable();
        }
    };


    public EditExternalPropPanel() {
        super(true);
        initTable();
    }

    @Override
    protected void initTable() {
        tableModel = new ListTableModel(new ColumnInfo[]{header1, header2}, displayEntities, 0);
        tableView.setModelAndUpdateColumns(tableModel);
    }

    /**
     * Both placeholders share the counter's current value before it advances: with the counter at
     * 3 the row is name3/value3 and the next is name4/value4.
     */
    @Override
    protected void add(AnActionButton anActionButton) {
        String kName = "name" + index;
        String vValue = "value" + index;
        PropEntity entity = new PropEntity(kName, vValue);
        displayEntities.add(entity);
        updateTable();
        index++;
    }

    @Override
    protected void remove(AnActionButton anActionButton) {
        displayEntities.remove(selectedEntity);
        updateTable();
    }

    /**
     * Only the rows are cleared; the counter keeps its value, so names added after a reset
     * continue the old numbering.
     */
    public void reset() {
        displayEntities.clear();
        updateTable();
    }

}
