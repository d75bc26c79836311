/*
 * Describes a struct type by storing field names alongside each field's type string. TypeInfo
 * objects are rebuilt by parsing those strings on every getFieldTypeInfos call. getTypeName and
 * toString render the type as STRUCT<name:type,...>, for example STRUCT<a:BIGINT,b:STRING> for two
 * fields. setFieldTypeInfos turns TypeInfo objects back into strings, so the class itself holds
 * only lists of strings.
 */
package com.aliyun.odps.sqltask.localrun.operation.util;

import com.aliyun.odps.OdpsType;
import com.aliyun.odps.type.StructTypeInfo;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class LocalRunStructTypeInfo implements StructTypeInfo {

    private List<String> fieldNames;
    private List<String> fieldTypeInfoStr;

    @Deprecated
    public LocalRunStructTypeInfo() {
    }

    /**
     * Both lists are copied, so a struct value ships between operators (Kryo creates the lists it
     * reads back, which it cannot for the parser's unmodifiable names).
     */
    public LocalRunStructTypeInfo(List<String> names, List<String> typeInfos) {
        this.fieldNames = new ArrayList<>(names);
        this.fieldTypeInfoStr = new ArrayList<>(typeInfos);
    }

    public String getTypeName() {
        StringBuilder stringBuilder = new StringBuilder(getOdpsType().name());
        stringBuilder.append("<");
        for (int i = 0; i < fieldNames.size(); i++) {
            if (i > 0) {
                stringBuilder.append(",");
            }
                stringBuilder.append(fieldNames.get(i));
                stringBuilder.append(":");
                stringBuilder.append(fieldTypeInfoStr.get(i));
        }
        stringBuilder.append(">");

        return stringBuilder.toString();
    }

    @Override
    public List<String> getFieldNames() {
        return fieldNames;
    }

    @Override
    public List<TypeInfo> getFieldTypeInfos() {
        // Each call parses every stored type string again and builds a new list, so callers that
        // look up types field by field pay a full parse on each lookup.
        return fieldTypeInfoStr.stream()
                .map(str -> TypeInfoParser.getTypeInfoFromTypeString(str))
                .collect(Collectors.toList());
    }

    @Override
    public int getFieldCount() {
        return fieldNames.size();
    }

    @Override
    public String toString() {
        return getTypeName();
    }

    public OdpsType getOdpsType() {
        return OdpsType.STRUCT;
    }

    /**
     * Unlike the constructor, this keeps the caller's list itself rather than a copy. The names
     * and type strings must stay the same length, or getTypeName and index lookups go out of step.
     */
    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public void setFieldTypeInfos(List<TypeInfo> fieldTypeInfos) {
        fieldTypeInfoStr = new ArrayList<>();
        fieldTypeInfos.forEach(info -> fieldTypeInfoStr.add(info.toString()));
    }

}
