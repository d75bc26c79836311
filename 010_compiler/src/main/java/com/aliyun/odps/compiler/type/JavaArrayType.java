/*
 * Gives a UDT array a struct shape with a single INT field named length, and takes its name and
 * identity from the element type. getArrayType nests this type again, so an element named a.B
 * yields the names a.B[] and then a.B[][]. Two instances are equal exactly when their element
 * types are equal, whatever language extension they carry.
 */
package com.aliyun.odps.compiler.type;

import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.UdtExecutable;

import java.util.Collections;
import java.util.List;

/**
 * The Java array of a user-defined type (T[]): a struct with the array's length, whose elements
 * are read with [].
 */
public class JavaArrayType extends CaseSensitiveStructType implements UdtArrayType {

  private final LanguageExtension<java.lang.reflect.Type, Class> extension;
  private final UdtStructType elementType;

  private JavaArrayType(LanguageExtension<java.lang.reflect.Type, Class> extension,
                        UdtStructType elementType) {
    // The struct has exactly one field, length, with type INT.
    super(Collections.singletonList("length"), Collections.singletonList(PrimitiveTypes.INT));
    this.extension = extension;
    this.elementType = elementType;
  }

  public static JavaArrayType create(LanguageExtension<java.lang.reflect.Type, Class> extension,
                                     UdtStructType elementType) {
    return new JavaArrayType(extension, elementType);
  }

  public UdtStructType getElementType() {
    return elementType;
  }

  @Override
  public String getLanguage() {
    return "JAVA";
  }

  @Override
  public LanguageExtension getLanguageExtension() {
    return extension;
  }

  /**
   * Arrays have no methods of their own.
   */
  @Override
  public List<? extends UdtExecutable> getMethods(FunctionExecutionContext context, String name,
                                                  List<Type> typeArg) {
    // Gives null for any method name, not the empty list that getConstructors gives.
    return null;
  }

  @Override
  public List<? extends UdtExecutable> getConstructors(FunctionExecutionContext context) {
    // Offers no constructor, so this type has nothing to call to create an array.
    return Collections.emptyList();
  }

  @Override
  public UdtStructType getArrayType() {
    return create(extension, this);
  }

  @Override
  public boolean isUdtType() {
    return true;
  }

  @Override
  public String getName() {
    return elementType.getName() + "[]";
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public boolean equals(Object o) {
    // The extension takes no part in equality, only the element type does.
    return o instanceof JavaArrayType && elementType.equals(((JavaArrayType) o).elementType);
  }

  @Override
  public int hashCode() {
    // Mixes in the class hash but, like equals, depends only on elementType, so equal instances
    // hash alike.
    return 31 * JavaArrayType.class.hashCode() + elementType.hashCode();
  }
}
