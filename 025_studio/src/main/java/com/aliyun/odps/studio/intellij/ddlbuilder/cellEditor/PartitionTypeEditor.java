/*
 * Column type editor limited to the integer, STRING and VARCHAR types offered for partition
 * columns. Selection, dialog and editor value behave exactly as in ColumnTypeEditor.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.cellEditor;

import com.aliyun.odps.OdpsType;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.ColumnEntity;

import java.util.Vector;

import javax.swing.JComboBox;

public class PartitionTypeEditor extends ColumnTypeEditor {

    public PartitionTypeEditor(ColumnEntity columnEntity) {
        super(columnEntity);
    }

    @Override
    public void createSelect() {
        Vector vector = new Vector();
        vector.add(OdpsType.BIGINT);
        vector.add(OdpsType.TINYINT);
        vector.add(OdpsType.SMALLINT);
        vector.add(OdpsType.INT);
        vector.add(OdpsType.STRING);
        vector.add(OdpsType.VARCHAR);
        comboBox = new JComboBox(vector);
    }
}
