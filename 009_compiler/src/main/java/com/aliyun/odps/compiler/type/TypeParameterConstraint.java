/*
 * Names a condition that a given type either passes or fails.
 */
package com.aliyun.odps.compiler.type;

public interface TypeParameterConstraint {
    String getName();
    boolean test(Type type);
}
