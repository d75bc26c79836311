/*
 * Walks a type tree by double dispatch. Leaf types return null, while structs, array and map
 * definitions, and instantiated generics recurse into their component types. Component results are
 * folded left to right through reduce, which by default keeps the first non-null result.
 * Subclasses override the visit methods they care about and, if needed, reduce.
 */
package com.aliyun.odps.compiler.type;

import java.util.List;

public class TypeScanner<R, P> implements TypeVisitor<R, P> {

    /**
     * The constructor is protected, so a scanner is created only through a subclass.
     */
    protected TypeScanner() {
    }

    @Override
    public R visit(IntegerType t, P p) {
        return null;
    }

    @Override
    public R visit(FloatingPointType t, P p) {
        return null;
    }

    @Override
    public R visit(DecimalType t, P p) {
        return null;
    }

    @Override
    public R visit(DateType t, P p) {
        return null;
    }

    @Override
    public R visit(DateTimeType t, P p) {
        return null;
    }

    @Override
    public R visit(TimestampType t, P p) {
        return null;
    }

    @Override
    public R visit(IntervalYearMonthType t, P p) {
        return null;
    }

    @Override
    public R visit(IntervalDayTimeType t, P p) {
        return null;
    }

    @Override
    public R visit(StringType t, P p) {
        return null;
    }

    @Override
    public R visit(CharType t, P p) {
        return null;
    }

    @Override
    public R visit(VarCharType t, P p) {
        return null;
    }

    @Override
    public R visit(BooleanType t, P p) {
        return null;
    }

    @Override
    public R visit(BinaryType t, P p) {
        return null;
    }

    @Override
    public R visit(VoidType t, P p) {
        return null;
    }

    @Override
    public R visit(AnyType t, P p) {
        return null;
    }

    @Override
    public R visit(SimpleStructType t, P p) {
        return scan(t.getFieldTypes(), p);
    }

    @Override
    public R visit(TypeParameter t, P p) {
        return null;
    }

    @Override
    public R visit(BuiltInArrayTypeDefinition t, P p) {
        return scan(t.getTypeParameters(), p);
    }

    @Override
    public R visit(BuiltInMapTypeDefinition t, P p) {
        return scan(t.getTypeParameters(), p);
    }

    @Override
    public R visit(InstantiatedGenericType t, P p) {
        // Scans the generic definition first, so under the default reduce its result wins over any
        // result from the type arguments.
        R r = scan(t.getGenericTypeDefinition(), p);
        return scanAndReduce(t.getTypeArguments(), p, r);
    }

    @Override
    public R visit(ErrorType t, P p) {
        return null;
    }

    public R scan(Type type, P p) {
        // A null type yields null instead of dispatching.
        return type == null ? null : type.accept(this, p);
    }

    public R scan(List<? extends Type> fieldTypes, P p) {
        // A null or empty list yields null. Otherwise, for fields [A, B, C] the result is
        // reduce(reduce(scan A, scan B), scan C).
        if (fieldTypes == null || fieldTypes.isEmpty()) {
            return null;
        }
        R r = scan(fieldTypes.get(0), p);
        for (int i = 1; i < fieldTypes.size(); i++) {
            r = scanAndReduce(fieldTypes.get(i), p, r);
        }
        return r;
    }

    protected R reduce(R r1, R r2) {
        // Keeps the earlier result unless it is null; for r1 = null and r2 = x it returns x.
        return r1 != null ? r1 : r2;
    }

    protected R scanAndReduce(Type type, P p, R r) {
        // Scans the type even when r is already non-null, so every component is still visited.
        return reduce(r, scan(type, p));
    }

    protected R scanAndReduce(List<? extends Type> type, P p, R r) {
        return reduce(r, scan(type, p));
    }
}
