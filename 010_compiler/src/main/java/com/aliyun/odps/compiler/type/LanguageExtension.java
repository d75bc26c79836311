/*
 * Declares what a language binding supplies: assignability and conversion between types, boxing
 * and builtin mapping, static contexts, and two-way translation between its native type form T and
 * compiler types.
 */
package com.aliyun.odps.compiler.type;

public interface LanguageExtension<T, R> {

  boolean canAssignTo(Type srcType, Type dstType);

  TypeConverter getConverter(Type srcType, Type dstType);

  Type getBoxingType(Type type);

  Type getBuiltinType(Type type);

  UdtStructType getStaticContext(R clazz);

  Type resolveType(T m);

  R reflectType(Type type, boolean purged);

  void setTypeConversion(TypeConversion conversion);
}
