package com.aliyun.odps.compiler.type;

/**
 * A conversion to or from a user-defined type, done by the language that defines it.
 */
public interface UDTConverter<P, R> extends TypeConverter<P, R> {

  /**
   * The name of the language whose runtime performs this conversion.
   */
  String getLanguage();
}
