/*
 * Describes a Java class as a type definition rather than a value type. instantiate builds a fresh
 * JavaClassTypeImpl on each call with the given type arguments, while getStaticContext builds one
 * shared JavaClassTypeImpl with no arguments and the static flag set. Type parameters come from
 * the class's reflected TypeVariables, each resolved through the language extension. The
 * definition reports itself as a UDT type, never built-in, primitive, numeric or
 * equality-comparable, and as comparable only when the class implements Comparable.
 */
package com.aliyun.odps.compiler.type;

import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.List;

/**
 * The definition of a Java class used as a type: instantiated with its type arguments (or none)
 * it gives the type of the class's instances; its static context stands for the class itself.
 */
public class JavaClassTypeDefinition implements Type {

  private final LanguageExtension<java.lang.reflect.Type, Class> extension;
  private final Class<?> clazz;
  /**
   * Built on the first call to getStaticContext and reused after that.
   */
  private JavaClassTypeImpl staticContext;

  JavaClassTypeDefinition(LanguageExtension<java.lang.reflect.Type, Class> extension,
                          Class<?> clazz) {
    this.extension = extension;
    this.clazz = clazz;
  }

  public Class<?> getJavaClassObject() {
    return clazz;
  }

  public LanguageExtension<java.lang.reflect.Type, Class> getLanguageExtension() {
    return extension;
  }

  @Override
  public JavaClassType instantiate(List<Type> typeArguments) {
    // Not cached: every call returns a new object, even for the same arguments.
    return new JavaClassTypeImpl(this, typeArguments, false);
  }

  /**
   * synchronized makes concurrent first calls agree on one shared instance.
   */
  public synchronized JavaClassType getStaticContext() {
    if (staticContext == null) {
      staticContext = new JavaClassTypeImpl(this, null, true);
    }
    return staticContext;
  }

  @Override
  public boolean isComparable() {
    // For example, String.class gives true because String implements Comparable.
    return Comparable.class.isAssignableFrom(clazz);
  }

  @Override
  public boolean isEqualityComparable() {
    return false;
  }

  @Override
  public boolean isBuiltIn() {
    return false;
  }

  @Override
  public boolean isPrimitive() {
    return false;
  }

  @Override
  public boolean isNumeric() {
    return false;
  }

  @Override
  public String getName() {
    // Class.getCanonicalName returns null for local and anonymous classes, so the name is null for
    // those.
    return clazz.getCanonicalName();
  }

  @Override
  public boolean isTypeParameter() {
    return false;
  }

  @Override
  public boolean isGenericType() {
    return false;
  }

  @Override
  public boolean isGenericTypeDefinition() {
    // For example, a class declared as Box<E> has one type variable and counts as a generic
    // definition.
    return clazz.getTypeParameters().length > 0;
  }

  @Override
  public boolean isUdtType() {
    return true;
  }

  @Override
  public Type getGenericTypeDefinition() {
    return null;
  }

  @Override
  public List<TypeParameter> getTypeParameters() {
    List<TypeParameter> parameters = new ArrayList<>();
    for (TypeVariable<?> var : clazz.getTypeParameters()) {
      // The cast throws ClassCastException if the extension resolves a variable to a Type that is
      // not a TypeParameter.
      parameters.add((TypeParameter) extension.resolveType(var));
    }
    return parameters;
  }

  @Override
  public List<Type> getTypeArguments() {
    return null;
  }

  /**
   * A definition is no value's type: visitors see its instances.
   */
  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return null;
  }

  @Override
  public String toString() {
    return getName();
  }
}
