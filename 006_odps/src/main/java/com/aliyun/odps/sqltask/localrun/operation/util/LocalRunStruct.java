/*
 * Holds one struct value as a list of field values that pairs by position with a StructTypeInfo,
 * which supplies the field names and types. Index lookups read the lists directly. Name lookups
 * scan the type's field names case-insensitively and take the first match.
 */
package com.aliyun.odps.sqltask.localrun.operation.util;

import com.aliyun.odps.data.Struct;
import com.aliyun.odps.type.StructTypeInfo;
import com.aliyun.odps.type.TypeInfo;

import java.util.List;

public class LocalRunStruct implements Struct {

    protected StructTypeInfo typeInfo;

    protected List<Object> values;

    public LocalRunStruct() {
    }

    public LocalRunStruct(StructTypeInfo typeInfo, List<Object> values) {
        this.typeInfo = typeInfo;
        this.values = values;
    }

    @Override
    public int getFieldCount() {
        // The count comes from values rather than from the type info, so both lists must stay the
        // same length for the index getters to agree.
        return values.size();
    }

    @Override
    public String getFieldName(int i) {
        return typeInfo.getFieldNames().get(i);
    }

    public TypeInfo getFieldTypeInfo(int i) {
        return typeInfo.getFieldTypeInfos().get(i);
    }

    @Override
    public Object getFieldValue(int i) {
        return values.get(i);
    }

    public TypeInfo getFieldTypeInfo(String s) {
        for (int i = 0; i < typeInfo.getFieldCount(); i++) {
            if (typeInfo.getFieldNames().get(i).equalsIgnoreCase(s)) {
                return typeInfo.getFieldTypeInfos().get(i);
            }
        }
        return null;
    }

    /**
     * A null result is ambiguous: it comes back both when no field has that name and when the
     * matching field's value is null.
     */
    public Object getFieldValue(String s) {
        for (int i = 0; i < typeInfo.getFieldCount(); i++) {
            if (typeInfo.getFieldNames().get(i).equalsIgnoreCase(s)) {
                return values.get(i);
            }
        }
        return null;
    }

    @Override
    public List<Object> getFieldValues() {
        return values;
    }

    public void setTypeInfo(StructTypeInfo typeInfo) {
        this.typeInfo = typeInfo;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    public StructTypeInfo getTypeInfo() {
        return typeInfo;
    }
}
