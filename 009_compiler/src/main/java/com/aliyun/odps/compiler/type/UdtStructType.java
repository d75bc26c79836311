package com.aliyun.odps.compiler.type;

/**
 * A user-defined type given by a class of some language, seen as a struct of its fields.
 */
public interface UdtStructType extends StructType {

  String getLanguage();

  LanguageExtension getLanguageExtension();
}
