/*
 * Represents an ordered list of field types as a type that is not generic and not built in. A
 * tuple is comparable or equality comparable only when every field type is. Two tuples are equal
 * when they are the same class and hold equal type lists in the same order.
 */
package com.aliyun.odps.compiler.type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimpleTupleType implements TupleType {

    final List<Type> fieldTypes;

    public SimpleTupleType(Type type) {
        assert type != null;
        // Arrays.asList gives a fixed-size one-element list, so no field can be added or removed
        // later.
        fieldTypes = Arrays.asList(type);
    }

    public SimpleTupleType(List<Type> fieldTypes) {
        assert fieldTypes != null;
        // Keeps the caller's list itself, so later changes to that list show through this tuple.
        this.fieldTypes = fieldTypes;
    }

    SimpleTupleType(SimpleTupleType rhs) {
        assert rhs != null;
        // Takes its own ArrayList copy of the field types, so the new tuple does not share its
        // list with rhs.
        fieldTypes = new ArrayList<>(rhs.fieldTypes);
    }

    @Override
    public List<Type> getFieldTypes() {
        return fieldTypes;
    }

    @Override
    public Type getFieldType(int index) {
        return fieldTypes.get(index);
    }

    @Override
    public int getFieldCount() {
        return fieldTypes.size();
    }

    @Override
    public boolean isBuiltIn() {
        return false;
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }

    @Override
    public boolean isNumeric() {
        return false;
    }

    @Override
    public String getName() {
        return "TUPLE";
    }

    @Override
    public boolean isTypeParameter() {
        return false;
    }

    @Override
    public boolean isGenericType() {
        return false;
    }

    @Override
    public boolean isGenericTypeDefinition() {
        return false;
    }

    @Override
    public boolean isUdtType() {
        return false;
    }

    @Override
    public Type getGenericTypeDefinition() {
        return null;
    }

    @Override
    public List<TypeParameter> getTypeParameters() {
        return null;
    }

    @Override
    public List<Type> getTypeArguments() {
        return null;
    }

    @Override
    public Type instantiate(List<Type> typeArguments) {
        return null;
    }

    @Override
    public <R, P> R accept(TypeVisitor<R, P> v, P p) {
        return null;
    }

    @Override
    public boolean isComparable() {
        // An empty tuple returns true. Otherwise the first field that is not comparable makes the
        // whole tuple not comparable.
        for (Type type : fieldTypes) {
            if (!type.isComparable()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEqualityComparable() {
        // Uses the same rule as isComparable, applied to equality: true for an empty tuple, false
        // as soon as any field fails.
        for (Type type : fieldTypes) {
            if (!type.isEqualityComparable()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class match keeps a plain tuple from equalling a struct or variable-size tuple
        // that has the same field types.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SimpleTupleType that = (SimpleTupleType) o;

        return fieldTypes.equals(that.fieldTypes);
    }

    @Override
    public int hashCode() {
        return fieldTypes.hashCode();
    }
}
