/*
 * Provides the single VOID primitive type, reachable only through the VOID constant because the
 * constructor is private. It is comparable and equality comparable but not numeric.
 */
package com.aliyun.odps.compiler.type;

public class VoidType extends AbstractPrimitiveType {

    public static final VoidType VOID = new VoidType();

    private VoidType() {
    }

    @Override
    public boolean isComparable() {
        return true;
    }

    @Override
    public boolean isEqualityComparable() {
        return true;
    }

    @Override
    public boolean isNumeric() {
        return false;
    }

    @Override
    public String getName() {
        return "VOID";
    }

    @Override
    public <R, P> R accept(TypeVisitor<R, P> v, P p) {
        return v.visit(this, p);
    }

    @Override
    public boolean isSimple() {
        return true;
    }
}
