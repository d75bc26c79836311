/*
 * Combo box cell editor over a fixed list of items, with an optional preset value. It starts
 * editable or not according to the constructor flag. Selecting an item with one of the listed
 * prefixes makes it editable for the rest of its life, because nothing resets the flag. The editor
 * value is the selected item when not editable, and the typed text when editable.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.cellEditor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComboBox;

public class SelectTypeEditor extends BaseTableCellEditor {
    private Object defaultValue;

    private List<Object> items;

    private boolean editable;

    public SelectTypeEditor(List<Object> items, Object defaultValue) {
        this(items, defaultValue, false);
    }

    public SelectTypeEditor(List<Object> items, Object defaultValue, boolean editable) {
        this.editable = editable;
        this.items = items;
        this.defaultValue = defaultValue;
        createSelect();
        setDefaultValue();
    }

    @Override
    protected void createSelect() {
        comboBox = new JComboBox<>();
        comboBox.setEditable(editable);
        for (Object item : items) {
            comboBox.addItem(item);
        }
        comboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // Matching items switch the combo to editable, so a user can type a value next
                    // to the chosen key.
                    String item = comboBox.getSelectedItem().toString();
                    if (item.startsWith("mcfed.") || item.startsWith("odps.federation.jdbc.") || item.startsWith("odps.federation.hbase.")) {
                        comboBox.setEditable(true);
                        editable = true;
                    }
                }
            }
        });
    }

    @Override
    protected void setDefaultValue() {
        for (int i = 0; i < comboBox.getItemCount(); i++) {
            String current = comboBox.getItemAt(i).toString();
            if (current.equals(defaultValue.toString())) {
                comboBox.setSelectedIndex(i);
                break;
            }
        }
    }

    @Override
    public Object getCellEditorValue() {
        if (!editable) {
            return comboBox.getSelectedItem();
        } else {
            // When editable, the text in the editor field is returned even if it matches no item.
            return comboBox.getEditor().getItem().toString();
        }
    }
}
