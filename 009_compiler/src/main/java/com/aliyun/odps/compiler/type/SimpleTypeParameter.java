/*
 * Provides a named type parameter whose constraints come as a set, as a single constraint, or as
 * none. It reports itself as neither equality comparable nor primitive.
 */
package com.aliyun.odps.compiler.type;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SimpleTypeParameter extends AbstractTypeParameter {

    public SimpleTypeParameter(String name, Set<TypeParameterConstraint> constraints) {
        super(name, constraints);
    }

    public SimpleTypeParameter(String name, TypeParameterConstraint constraint) {
        // Wraps the single constraint in a new mutable HashSet.
        this(name, new HashSet<>(Collections.singletonList(constraint)));
    }

    public SimpleTypeParameter(String name) {
        this(name, new HashSet<>());
    }

    @Override
    public boolean isEqualityComparable() {
        return false;
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }
}
