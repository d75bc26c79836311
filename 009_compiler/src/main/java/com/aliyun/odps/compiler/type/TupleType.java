/*
 * Describes a type made of an indexed, ordered list of field types.
 */
package com.aliyun.odps.compiler.type;

import java.util.List;

public interface TupleType extends Type {
    List<Type> getFieldTypes();
    Type getFieldType(int index);
    int getFieldCount();
}
