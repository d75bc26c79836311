/*
 * Models a struct type as a tuple of field types paired by position with lower-cased field names.
 * It adds lookup by name, a struct<name:type,...> text form, and equality that compares names as
 * well as types.
 */
package com.aliyun.odps.compiler.type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimpleStructType extends SimpleTupleType implements StructType {

    final List<String> fieldNames; // Should be lower cased names.

    /**
     * Field i of the names list pairs with field i of the types list. The types list goes to the
     * tuple superclass as given, while the names are copied lower-cased, so "Id" and "ID" end up
     * as the same name.
     */
    public SimpleStructType(List<String> fieldNames, List<Type> fieldTypes) {
        super(fieldTypes);
        assert fieldNames != null;
        assert fieldTypes != null;
        assert fieldNames.size() == fieldTypes.size();
        this.fieldNames = new ArrayList<>(fieldNames.size());
        for (String name : fieldNames) {
            this.fieldNames.add(name.toLowerCase());
        }
    }

    @Override
    public List<String> getFieldNames() {
        return fieldNames;
    }

    @Override
    public int getFieldCount() {
        return fieldNames.size();
    }

    @Override
    public String getFieldName(int index) {
        return fieldNames.get(index);
    }

    /**
     * Searches the names in order, ignoring case, and returns the type at the first matching
     * index, or null when no field has that name. For example, a lookup of "ID" matches a field
     * declared as "id".
     */
    public Type getFieldType(String fieldName) {
        for (int i = 0; i < fieldNames.size(); i++) {
            if (fieldName.compareToIgnoreCase(fieldNames.get(i)) == 0) {
                return getFieldType(i);
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return "struct";
    }

    @Override
    public <R, P> R accept(TypeVisitor<R, P> v, P p) {
        return v.visit(this, p);
    }

    @Override
    public String toString() {
        // Walks the types and names in step. For names a and b this yields struct<a:T1,b:T2>,
        // where T1 and T2 are the field types' toString results.
        StringBuilder buf = new StringBuilder(getName());
        buf.append('<');
        Iterator<String> nameIt = fieldNames.iterator();
        boolean first = true;
        for (Type type : getFieldTypes()) {
            if (first) {
                first = false;
            } else {
                buf.append(',');
            }
            String name = nameIt.next();
            buf.append(name).append(':').append(type);
        }
        buf.append('>');
        return buf.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The tuple superclass compares the field types first, then the names decide. Both sides
        // hold lower-cased names, so names differing only in case count as equal.
        if (!super.equals(o)) {
            return false;
        }

        SimpleStructType that = (SimpleStructType) o;

        return fieldNames.equals(that.fieldNames);
    }

    @Override
    public int hashCode() {
        // Combines the tuple's type hash with the names' hash, matching the fields that equals
        // compares.
        int result = super.hashCode();
        result = 31 * result + fieldNames.hashCode();
        return result;
    }
}
