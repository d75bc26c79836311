/*
 * Declares the queries each compiler type answers: comparability, kind flags, generic definition
 * and arguments, and instantiation with type arguments. It also declares accept, which dispatches
 * to a TypeVisitor.
 */
package com.aliyun.odps.compiler.type;

import java.util.List;

public interface Type {

    boolean isComparable();

    boolean isEqualityComparable();

    boolean isBuiltIn();

    boolean isPrimitive();

    boolean isNumeric();

    String getName();

    boolean isTypeParameter();

    boolean isGenericType();

    boolean isGenericTypeDefinition();

    boolean isUdtType();

    Type getGenericTypeDefinition();

    List<TypeParameter> getTypeParameters();

    List<Type> getTypeArguments();

    Type instantiate(List<Type> typeArguments);

    <R, P> R accept(TypeVisitor<R, P> v, P p);
}
