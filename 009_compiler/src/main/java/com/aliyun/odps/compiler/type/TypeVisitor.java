/*
 * Declares one visit overload per concrete type kind, so each type's accept can call the overload
 * that matches its own class. R is the result type and P an extra argument handed to every visit.
 */
package com.aliyun.odps.compiler.type;

public interface TypeVisitor<R, P> {

    R visit(IntegerType t, P p);

    R visit(FloatingPointType t, P p);

    R visit(DecimalType t, P p);

    R visit(DateType t, P p);

    R visit(DateTimeType t, P p);

    R visit(TimestampType t, P p);

    R visit(IntervalYearMonthType t, P p);

    R visit(IntervalDayTimeType t, P p);

    R visit(StringType t, P p);

    R visit(CharType t, P p);

    R visit(VarCharType t, P p);

    R visit(BooleanType t, P p);

    R visit(BinaryType t, P p);

    R visit(VoidType t, P p);

    R visit(AnyType t, P p);

    R visit(SimpleStructType t, P p);

    R visit(TypeParameter t, P p);

    R visit(BuiltInArrayTypeDefinition t, P p);

    R visit(BuiltInMapTypeDefinition t, P p);

    R visit(InstantiatedGenericType t, P p);

    R visit(ErrorType t, P p);
}
