/*
 * Extends a tuple type with a name for each field position.
 */
package com.aliyun.odps.compiler.type;

import java.util.List;

public interface StructType extends TupleType {
    List<String> getFieldNames();
    String getFieldName(int index);
}
