/*
 * Marks a tuple whose single field type stands for any number of repeated fields, and expands such
 * tuples to a concrete field count.
 */
package com.aliyun.odps.compiler.type;

import java.util.ArrayList;
import java.util.List;

public class VariableSizeTupleType extends SimpleTupleType {
    public VariableSizeTupleType(Type type) {
        super(type);
    }

    /**
     * A whole variable tuple becomes numOfAlias copies of its element type. A fixed tuple whose
     * last field is variable keeps its leading fields and fills up to numOfAlias with the element
     * type. For example, [A, B, var(C)] with numOfAlias 4 gives [A, B, C, C].
     */
    public static TupleType resolve(TupleType tupleType, int numOfAlias) {
        if (tupleType instanceof VariableSizeTupleType) {
            List<Type> types = new ArrayList<>();
            Type fieldType = tupleType.getFieldType(0);
            for (int i = 0; i < numOfAlias; i++) {
                types.add(fieldType);
            }
            return new SimpleTupleType(types);
        } else {
            int numOfFields = tupleType.getFieldCount();
            // Reads the last field, so a tuple with zero fields throws an
            // IndexOutOfBoundsException here.
            Type lastField = tupleType.getFieldType(numOfFields - 1);
            if (!(lastField instanceof VariableSizeTupleType)) {
                return tupleType;
            } else {
                List<Type> types = new ArrayList<>(tupleType.getFieldTypes());
                types.remove(numOfFields - 1);
                // Clamped at zero, so when numOfAlias is smaller than the count of fixed fields,
                // the variable part is simply dropped.
                int size = Math.max(numOfAlias + 1 - numOfFields, 0);
                Type fieldType = ((VariableSizeTupleType)lastField).getFieldType(0);
                for (int i = 0; i < size; i++) {
                    types.add(fieldType);
                }
                return new SimpleTupleType(types);
            }
        }
    }
}
