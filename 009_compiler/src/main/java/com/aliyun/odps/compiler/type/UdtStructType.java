package com.aliyun.odps.compiler.type;

import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.UdtExecutable;

import java.util.List;

/**
 * A user-defined type given by a class of some language, seen as a struct of its fields, with
 * the methods and constructors calls on it resolve against.
 */
public interface UdtStructType extends StructType {

  /**
   * The name of the defining language. getLanguageExtension gives the extension that resolves its
   * types and members.
   */
  String getLanguage();

  LanguageExtension getLanguageExtension();

  /**
   * The overloads of a method (with explicit type arguments, or null), or null when there is no
   * method of that name.
   */
  List<? extends UdtExecutable> getMethods(FunctionExecutionContext context, String name,
                                           List<Type> typeArg);

  /**
   * The constructor overloads that a construction of this type resolves against.
   */
  List<? extends UdtExecutable> getConstructors(FunctionExecutionContext context);

  /**
   * The type of arrays of this type.
   */
  UdtStructType getArrayType();
}
