/*
 * Wraps a compiler type so it can sit in the studio's entity tree, forwarding type queries,
 * visitor calls and instantiation to the wrapped type. Only isUdtType and getLastModifiedTime
 * answer on their own, with false and null. Instances come only from the typeOf factories, one of
 * which first converts an ODPS SDK type and its arguments.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.OdpsType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeParameter;
import com.aliyun.odps.compiler.type.TypeVisitor;
import com.aliyun.odps.compiler.util.TypeUtil;
import com.aliyun.odps.studio.component.util.Prerequisites;

import java.util.Date;
import java.util.List;

public class StudioOdpsType extends StudioOdpsEntityBase implements Type {
    private Type type;

    public static StudioOdpsType typeOf(Type type) {
        // Rejects a null type through Prerequisites before wrapping it.
        Prerequisites.ensureNotNull(type);
        return new StudioOdpsType(type);
    }

    public static StudioOdpsType typeOf(OdpsType odpsType, List<OdpsType> typeArguments) {
        // Converts the SDK type and its type arguments with TypeUtil, then wraps the result
        // through typeOf, so a null conversion result is rejected as well.
        Type tpsType = TypeUtil.fromOdpsType(odpsType, typeArguments);
        return typeOf(tpsType);
    }

    @Override
    public String toString() {
        return type.toString();
    }

    private StudioOdpsType(Type type) {
        super();
        this.type = type;
    }

    public boolean isComparable() {
        return type.isComparable();
    }

    public boolean isEqualityComparable() { return type.isEqualityComparable(); }

    public boolean isBuiltIn() {
        return type.isBuiltIn();
    }

    public boolean isPrimitive() {
        return type.isPrimitive();
    }

    public boolean isNumeric() {
        return type.isNumeric();
    }

    public boolean isTypeParameter() {
        return type.isTypeParameter();
    }

    public boolean isGenericType() {
        return type.isGenericType();
    }

    public boolean isGenericTypeDefinition() {
        return type.isGenericTypeDefinition();
    }

    public boolean isUdtType() {
        // Always false here, whatever the wrapped type is.
        return false;
    }

    public String getName() {
        return type.getName();
    }

    public Date getLastModifiedTime() {
        return null;
    }

    public Type getGenericTypeDefinition() {
        return type.getGenericTypeDefinition();
    }

    public <R, P> R accept(TypeVisitor<R, P> v, P arg) {
        return this.type.accept(v, arg);
    }

    public List<Type> getTypeArguments() {
        return type.getTypeArguments();
    }

    public List<TypeParameter> getTypeParameters() {
        return type.getTypeParameters();
    }

    public Type instantiate(List<Type> typeArguments) {
        // Returns the wrapped type's instantiation as is, not wrapped in a StudioOdpsType.
        return type.instantiate(typeArguments);
    }
}
