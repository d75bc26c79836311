/*
 * Table cell editor that picks a column's type from a combo box and keeps two values: the base
 * type name and the full type text. Choosing MAP, ARRAY, STRUCT or VARCHAR fills in a default full
 * type and opens a dialog to refine it. Any other type uses its own name as the full type. The
 * editor value joins both parts with an underscore.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.cellEditor;

import com.aliyun.odps.OdpsType;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.ColumnEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.panel.EditTypeInfoPanel;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;

public class ColumnTypeEditor extends BaseTableCellEditor {

    private ColumnEntity entity;
    private String type;
    private String typeInfo;

    public ColumnTypeEditor(ColumnEntity columnEntity) {
        this.entity = columnEntity;
        type = columnEntity.getType();
        typeInfo = columnEntity.getTypeInfo();
        // The order matters: setDefaultValue selects the entity's type before addListener attaches
        // the item listener, so the initial selection does not open the type dialog.
        createSelect();
        setDefaultValue();
        addListener();
    }

    /**
     * OK keeps the edited type text. Cancel restores both type and typeInfo from the entity. Both
     * paths end cell editing, so the table reads the editor value afterwards.
     */
    private void showDialog() {
        EditTypeInfoPanel editPanel = new EditTypeInfoPanel(type, typeInfo);
        DialogBuilder dialogBuilder = new DialogBuilder().centerPanel(editPanel).title("edit type");
        dialogBuilder.setOkOperation(() -> {
            typeInfo = editPanel.getTypeInfo();
            stopCellEditing();
            dialogBuilder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
        });
        dialogBuilder.setCancelOperation(() -> {
            dialogBuilder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
            typeInfo = entity.getTypeInfo();
            type = entity.getType();
            stopCellEditing();
        });
        dialogBuilder.show();
    }

    @Override
    public Object getCellEditorValue() {
        // For example, VARCHAR with its default gives "VARCHAR_VARCHAR(20)", and BIGINT gives
        // "BIGINT_BIGINT".
        return type + "_" + typeInfo;
    }

    @Override
    public void createSelect() {
        Vector vector = new Vector();
        vector.add(OdpsType.BIGINT);
        vector.add(OdpsType.DOUBLE);
        vector.add(OdpsType.BOOLEAN);
        vector.add(OdpsType.DATETIME);
        vector.add(OdpsType.STRING);
        vector.add(OdpsType.DECIMAL);
        vector.add(OdpsType.MAP);
        vector.add(OdpsType.ARRAY);
        vector.add(OdpsType.TINYINT);
        vector.add(OdpsType.SMALLINT);
        vector.add(OdpsType.INT);
        vector.add(OdpsType.FLOAT);
        vector.add(OdpsType.VARCHAR);
        vector.add(OdpsType.TIMESTAMP);
        vector.add(OdpsType.BINARY);
        vector.add(OdpsType.STRUCT);
        comboBox = new JComboBox(vector);
    }

    @Override
    public void setDefaultValue() {
        for (int i = 0; i < comboBox.getItemCount(); i++) {
            String type = comboBox.getItemAt(i).toString();
            if (entity.getType().equals(type)) {
                comboBox.setSelectedIndex(i);
                this.type = type;
            }
        }
    }

    private void addListener() {
        comboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Reacts only to SELECTED, so the deselection event fired for the previous item is
                // ignored.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    type = e.getItem().toString();
                    switch (type) {
                        case "MAP":
                            typeInfo = "MAP<STRING,STRING>";
                            showDialog();
                            break;
                        case "ARRAY":
                            typeInfo = "ARRAY<STRING>";
                            showDialog();
                            break;
                        case "STRUCT":
                            typeInfo = "STRUCT<x:STRING>";
                            showDialog();
                            break;
                        case "VARCHAR":
                            typeInfo = "VARCHAR(20)";
                            showDialog();
                            break;
                        default:
                            typeInfo = type;
                    }
                }
            }
        });
    }

}
