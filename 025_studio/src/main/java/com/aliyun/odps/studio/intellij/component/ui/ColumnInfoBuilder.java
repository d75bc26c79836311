/*
 * Collects the settings of one table column through chained calls, and build() turns them into an
 * IntelliJ ColumnInfo. The built column reads each cell by reflection, calling the public getter
 * named "get" plus the capitalized field name on the item class. It can also use a backup field or
 * a list of fields. The anonymous ColumnInfo reads the builder's fields on every call rather than
 * copying them, so setters called after build() still change the built column. The item class is
 * set only through the protected setItemClass, and without it every cell is null.
 */
package com.aliyun.odps.studio.intellij.component.ui;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ui.ColumnInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.Nullable;

public class ColumnInfoBuilder<Item, Aspect> {

    private static final Logger LOG = Logger.getInstance(ColumnInfoBuilder.class);

    private String _name;
    private String _fieldNameOfInstanceInfo;
    private String _backupFieldNameOfInstanceInfo;
    private Class<? extends Item> _itemClass;

    private Comparator<Item> _comparator;
    private TableCellRenderer _renderer;
    private boolean _isCellEditable;

    private String[] _multipleFieldNames;

    /**
     * Stays -1 until withWidth is called; the built column's getWidth returns this value
     * unchanged.
     */
    private int _width = -1;
    private String _maxStringValue;
    private String _preferredStringValue;
    private String _toolTipText;

    protected Item _item;

    public ColumnInfoBuilder(String columnInfoName) {
        this._name = columnInfoName;
    }

    /**
     * Must be called by a subclass or same-package code before cells are read; while it is null,
     * valueOf logs a warning and returns null.
     */
    protected void setItemClass(Class<? extends Item> itemClass) {
        this._itemClass = itemClass;
    }

    public ColumnInfoBuilder<Item, Aspect> fieldName(String fieldName) {
        this._fieldNameOfInstanceInfo = fieldName;

        return this;
    }

    public ColumnInfoBuilder<Item, Aspect> backupFieldName(String backupFieldName) {
        this._backupFieldNameOfInstanceInfo = backupFieldName;

        return this;
    }

    /**
     * When set, these names replace fieldName as the source of the cell value, though fieldName
     * must still be non-null for any value to be read.
     */
    public ColumnInfoBuilder<Item, Aspect> multipleFieldNames(String... fieldNames) {
        this._multipleFieldNames = fieldNames;

        return this;
    }

    public ColumnInfoBuilder<Item, Aspect> withComparator(Comparator<Item> comparator) {
        this._comparator = comparator;

        return this;
    }

    public ColumnInfoBuilder<Item, Aspect> withRenderer(TableCellRenderer renderer) {
        this._renderer = renderer;

        return this;
    }

    public ColumnInfoBuilder<Item, Aspect> cellIsEditable(boolean isCellEditable) {
        this._isCellEditable = isCellEditable;

        return this;
    }

    public ColumnInfoBuilder<Item, Aspect> withWidth(int width) {
        this._width = width;

        return this;
    }

    public ColumnInfoBuilder<Item, Aspect> withMaxString(String maxStringValue) {
        this._maxStringValue = maxStringValue;

        return this;
    }

    public ColumnInfoBuilder<Item, Aspect> withPreferredString(String preferredStringValue) {
        this._preferredStringValue = preferredStringValue;

        return this;
    }

    public ColumnInfoBuilder<Item, Aspect> withTooltipText(String tooltipText) {
        this._toolTipText = tooltipText;

        return this;
    }

    /**
     * Looks up a public no-argument getter, inherited ones included, named after the field:
     * "owner" becomes getOwner. A missing getter raises NoSuchMethodException, and an exception
     * thrown inside the getter arrives wrapped in InvocationTargetException.
     */
    private Object getFieldValue(Class<? extends Item> itemClass, Item item,
            String fieldName) throws NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        Method getter = itemClass.getMethod(
                "get" + StringUtil.capitalize(fieldName));

        return getter.invoke(item);
    }

    public ColumnInfo<Item, Aspect> build() {
        return new ColumnInfo<Item, Aspect>(_name) {
            @Nullable
            @Override
            public Aspect valueOf(Item item) {
                // Both the item class and the primary field name are required, even when multiple
                // field names are used; otherwise reflection is skipped and null is returned.
                if (_itemClass != null && _fieldNameOfInstanceInfo != null) {
                    try {
                        Aspect value;

                        // With multiple names the cell is an Object[] of getter results in the
                        // given order, cast unchecked to Aspect; for example ("name", "owner")
                        // gives {getName(), getOwner()}.
                        if (_multipleFieldNames != null) {
                            Object[] values = new Object[_multipleFieldNames.length];

                            for (int i = 0; i < _multipleFieldNames.length; ++ i) {
                                values[i] = getFieldValue(_itemClass, item, _multipleFieldNames[i]);
                            }

                            value = (Aspect) values;
                        } else {
                            value = (Aspect) getFieldValue(_itemClass, item, _fieldNameOfInstanceInfo);

                            // The backup getter is tried only when the primary getter returned
                            // null, not when it failed; a failure goes straight to the catch
                            // blocks.
                            if (value == null && _backupFieldNameOfInstanceInfo != null) {
                                value = (Aspect) getFieldValue(_itemClass, item, _backupFieldNameOfInstanceInfo);
                            }
                        }

                        return value;
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        LOG.warn(
                                "Failed create Job explorer table column [" + _name
                                        + "], field name provided is " + _fieldNameOfInstanceInfo + "."
                                        + " Exception occurred: ", e);
                    } catch (ClassCastException ce) {
                        LOG.warn(
                                "Failed create Job explorer table column [" + _name
                                        + "], field name provided is " + _fieldNameOfInstanceInfo + "."
                                        + " ClassCastException occurred: ", ce);
                    }
                }

                // With an item class set but no field name, null is returned without any warning.
                if (_itemClass == null) {
                    LOG.warn("Failed create Job explorer table column [" + _name
                            + "], because _itemClass is null");
                }

                return null;
            }

            @Nullable
            @Override
            public Comparator<Item> getComparator() {
                // A null comparator or renderer falls back to ColumnInfo's own default.
                return _comparator == null ? super.getComparator() : _comparator;
            }

            @Nullable
            @Override
            public TableCellRenderer getRenderer(Item item) {
                return _renderer == null ? super.getRenderer(item) : _renderer;
            }

            @Override
            public int getWidth(JTable table) {
                return _width;
            }

            @Nullable
            @Override
            public String getMaxStringValue() {
                return _maxStringValue;
            }

            @Nullable
            @Override
            public String getPreferredStringValue() {
                return _preferredStringValue;
            }

            @Override
            public int getAdditionalWidth() {
                return super.getAdditionalWidth();
            }

            @Override
            public boolean isCellEditable(Item item) {
                // Editability is the same for every row; the item is not consulted.
                return _isCellEditable;
            }

            @Nullable
            @Override
            public String getTooltipText() {
                return _toolTipText;
            }
        };
    }



}
