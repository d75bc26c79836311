/*
 * Edits table properties as key and value rows. A fixed list of known keys drives the key
 * dropdown, and a few of those keys also have a closed set of allowed values for the value
 * dropdown. Choosing a key resets its value to that key's first allowed value, or to an empty
 * string when it has none. Keys ending in a dot act as prefixes, so their key editor accepts free
 * text for typing the full key. Add takes the first known key not already present, and does
 * nothing once every known key is in use.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.tab;

import com.aliyun.odps.studio.intellij.ddlbuilder.BaseDecoratorComponent;
import com.aliyun.odps.studio.intellij.ddlbuilder.cellEditor.SelectTypeEditor;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.PropEntity;
import com.intellij.ui.AnActionButton;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.table.TableCellEditor;

import org.jetbrains.annotations.Nullable;

public class PropertyTab extends BaseDecoratorComponent<PropEntity> {

    public PropertyTab() {
        super(true);
        initProperties();
        initTable();
    }

    /**
     * Field initializers run before the constructor body, so both collections exist when
     * initProperties fills them.
     */
    private List<String> propNames = new ArrayList<>();
    /**
     * Keys missing from this map have no fixed values, so their value is free text and defaults to
     * empty.
     */
    private Map<String, List<String>> keyValues = new HashMap<>();

    private List<String> getValues(String key) {
        return keyValues.get(key);
    }

    private String getDefaultValue(String key) {
        List<String> values = getValues(key);
        // The first entry is the default: "compressionstrategy" gives "normal", "auto.purge" gives
        // "false", and "lifecycle" gives "".
        return values == null ? "" : values.get(0);
    }
    
    private void initProperties() {
        // The order matters, because add picks the first unused key in this order.
        propNames.add("compressionstrategy");
        propNames.add("comment");
        propNames.add("lifecycle");
        propNames.add("changelogs");
        propNames.add("auto.purge");
        propNames.add("odps.federation.jdbc.");
        propNames.add("odps.federation.hbase.");
        propNames.add("mcfed.");

        List<String> compressList = new ArrayList<>();
        compressList.add("normal");
        compressList.add("high");
        compressList.add("extreme");
        compressList.add("none");
        compressList.add("legacy");
        keyValues.put("compressionstrategy", compressList);

        List<String> purgeList = new ArrayList<>();
        purgeList.add("false");
        purgeList.add("true");
        keyValues.put("auto.purge", purgeList);
    }

    private ColumnInfo<PropEntity, String> header1 = new ColumnInfo<PropEntity, String>("property") {
        @Nullable
        @Override
        public String valueOf(PropEntity o) {
            return o.getProperty();
        }

        @Override
        public boolean isCellEditable(PropEntity propEntity) {
            return true;
        }

        @Override
        public void setValue(PropEntity propEntity, String name) {
            propEntity.setProperty(name);
            // Changing the key throws away the old value and puts in the new key's default.
            propEntity.setValue(getDefaultValue(name));
            updateTable();
        }

        @Nullable
        @Override
        public TableCellEditor getEditor(PropEntity propEntity) {
            String name = propEntity.getProperty();
            // prefix properties need a free-text key
            boolean editable = name.startsWith("mcfed.") || name.startsWith("odps.federation.jdbc.") || name.startsWith("odps.federation.hbase.");
            // The editor gets a new list built from propNames, so changes to that list do not
            // reach propNames.
            return new SelectTypeEditor(propNames.stream().collect(Collectors.toList()), propEntity.getProperty(), editable);
        }
    };

    private ColumnInfo<PropEntity, String> header2 = new ColumnInfo<PropEntity, String>("value") {
        @Nullable
        @Override
        public String valueOf(PropEntity o) {
            return o.getValue();
        }

        @Override
        public boolean isCellEditable(PropEntity propEntity) {
            return true;
        }

        @Override
        public void setValue(PropEntity propEntity, String value) {
            propEntity.setValue(value);
            updateTable();
        }

        @Nullable
        @Override
        public TableCellEditor getEditor(PropEntity o) {
            // Returning null leaves the table's default editor in place, so values for keys
            // without a list, such as lifecycle, are typed freely.
            if (getValues(o.getProperty()) == null) {
                return null;
            }
            return new SelectTypeEditor(getValues(o.getProperty()).stream().collect(Collectors.toList()), o.getValue()) ;
        }
    };

    @Override
    protected void initTable() {
        this.tableModel = new ListTableModel<>(
            new ColumnInfo[] {
                header1,
                header2,
            },
            displayEntities,
            0);

        this.tableView.setModelAndUpdateColumns(tableModel);
    }

    @Override
    protected void add(AnActionButton anActionButton) {
        List<String> existNames = displayEntities.stream().map(e -> e.getProperty()).collect(Collectors.toList());
        // Starts from the first key so key is never null; if the loop finds no unused key it stays
        // unchanged.
        String key = propNames.get(0);

        for (String s : propNames) {
            if (!existNames.contains(s)) {
                key = s;
                break;
            }
        }
        // With all eight known keys already present, key is still "compressionstrategy", which
        // exists, so nothing is added.
        if (existNames.contains(key)) {
            return;
        }

        PropEntity e = new PropEntity(key, getDefaultValue(key));
        displayEntities.add(e);
        updateTable();
    }

    @Override
    protected void remove(AnActionButton anActionButton) {
        // Removes the first element equal to the selected entity and then redraws.
        displayEntities.remove(selectedEntity);
        updateTable();
    }

    public void reset() {
        // Clears only the rows; the known keys and value lists stay as they were.
        displayEntities.clear();
        updateTable();
    }
}
