/*
 * Renders a protobuf TypeInfo as a SQL-style type string, recursing into array elements, map keys
 * and values, and struct field types. Only the first sub-type that is present is used, checked in
 * the order array, map, struct, decimal, varchar, char. Any other type falls back to its category
 * enum name. Every level appends " NOT NULL" when its own nullable flag is false, so nested types
 * carry their own suffix.
 */
package com.aliyun.odps.studio.job.graph;

import alsario.odps.TypeInfoProtos.TypeInfo;
import alsario.odps.TypeInfoProtos.TypeInfo.CharTypeInfo;
import alsario.odps.TypeInfoProtos.TypeInfo.DecimalTypeInfo;
import alsario.odps.TypeInfoProtos.TypeInfo.StructTypeInfo;
import alsario.odps.TypeInfoProtos.TypeInfo.VarCharTypeInfo;

import java.util.List;

public class PotUtil {

    public static String generateColumnTypeInfo(TypeInfo typeInfo) {
        StringBuffer result = new StringBuffer();

        if (typeInfo.hasArrayTypeInfo()) {
            TypeInfo elementType = typeInfo.getArrayTypeInfo().getElementType();
            String subContent = String.format("ARRAY<%s>", generateColumnTypeInfo(elementType));
            result.append(subContent);
        } else if (typeInfo.hasMapTypeInfo()) {
            TypeInfo keyType = typeInfo.getMapTypeInfo().getKeyType();
            TypeInfo valueType = typeInfo.getMapTypeInfo().getValueType();
            String subContent = String.format("MAP<%s,%s>", generateColumnTypeInfo(keyType), generateColumnTypeInfo(valueType));
            result.append(subContent);
        } else if (typeInfo.hasStructTypeInfo()) {
            List<StructTypeInfo.Field> fields = typeInfo.getStructTypeInfo().getFieldsList();
            result.append("STRUCT<");
            // Fields are written as name:type with a comma between them and none after the last.
            // An empty field list gives "STRUCT<>". Example: one nullable field x of a nullable
            // array of DECIMAL(10,2) gives "STRUCT<x:ARRAY<DECIMAL(10,2)>>".
            for (int i = 0; i < fields.size(); i++) {
                StructTypeInfo.Field field = fields.get(i);
                if (i != fields.size() - 1) {
                    result.append(field.getName() + ":" + generateColumnTypeInfo(field.getType()) + ",");
                } else {
                    result.append(field.getName() + ":" + generateColumnTypeInfo(field.getType()));
                }
            }
            result.append(">");
        } else if (typeInfo.hasDecimalTypeInfo()) {
            DecimalTypeInfo decimalTypeInfo = typeInfo.getDecimalTypeInfo();
            // Precision and scale go through %s, so they print as their plain values.
            String subContent = String.format("DECIMAL(%s,%s)", decimalTypeInfo.getPrecision(), decimalTypeInfo.getScale());
            result.append(subContent);
        } else if (typeInfo.hasVarCharTypeInfo()) {
            VarCharTypeInfo varCharTypeInfo = typeInfo.getVarCharTypeInfo();
            String subContent = String.format("VARCHAR(%s)", varCharTypeInfo.getLength());
            result.append(subContent);
        } else if (typeInfo.hasCharTypeInfo()) {
            CharTypeInfo charTypeInfo = typeInfo.getCharTypeInfo();
            String subContent = String.format("CHAR(%s)", charTypeInfo.getLength());
            result.append(subContent);
        } else {
            result.append(typeInfo.getCategory().name());
        }

        // Example: a non-nullable VARCHAR of length 20 inside a nullable array gives
        // "ARRAY<VARCHAR(20) NOT NULL>".
        if (!typeInfo.getNullable()) {
            result.append(" NOT NULL");
        }

        return result.toString();
    }
}
