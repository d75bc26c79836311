/*
 * Describes a named type variable that carries a set of constraints.
 */
package com.aliyun.odps.compiler.type;

import java.util.Set;

public interface TypeParameter extends Type {
    @Override
    String getName();
    Set<TypeParameterConstraint> getConstraints();
}
