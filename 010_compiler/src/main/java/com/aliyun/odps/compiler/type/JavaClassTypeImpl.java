/*
 * Presents a reflected Java class as a case-sensitive struct type. Its fields are the class's
 * public fields, and its callable members are its public constructors and its public methods that
 * return a value. Every field accessor, and each method and constructor getter, calls load()
 * first, so the field lists start empty and are filled once on first use. Field types from generic
 * classes are erased with this type's own TypeEraser or with one taken from the matching
 * supertype. A static-context instance exposes only static fields and methods plus a synthetic
 * class field, and members are initialized against the first non-null execution context passed in.
 */
package com.aliyun.odps.compiler.type;

import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.JavaConstructor;
import com.aliyun.odps.compiler.function.JavaUdtMethod;
import com.aliyun.odps.compiler.function.UdtExecutable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class JavaClassTypeImpl extends CaseSensitiveStructType implements JavaClassType {
  /**
   * Generic definition this type was built from; it supplies the reflected Class and the language
   * extension that resolves every member type.
   */
  protected JavaClassTypeDefinition def;
  /**
   * Overloads share one list under their method name; initMethods may replace a list with a
   * shorter one when some overloads fail to initialize.
   */
  private Map<String, List<JavaUdtMethod>> methods = new HashMap<>();
  private List<JavaConstructor> constructors = new ArrayList<>();
  // is type representing the static context
  private boolean isStaticCtx;
  /**
   * May be null, and then no typeEraser is built at construction, so generic field types are not
   * erased with this type's own arguments.
   */
  private List<Type> typeArgs;
  /**
   * Once this holds a non-null context, initMethods returns at once on every later call.
   */
  private FunctionExecutionContext context;
  private TypeEraser typeEraser;
  /**
   * Set only on the instance types that getInstanceType creates for a static context.
   */
  private boolean isRawType;

  /**
   * Passes empty name and type lists to the superclass for load() to fill later; the eraser is
   * built from typeArgs and the class's declared type parameters only when arguments are given.
   */
  JavaClassTypeImpl(JavaClassTypeDefinition def, List<Type> typeArgs, boolean isStaticCtx) {
    super(new ArrayList<>(), new ArrayList<>());
    this.def = def;
    this.typeArgs = typeArgs;
    this.isStaticCtx = isStaticCtx;
    if (typeArgs != null) {
      this.typeEraser = new TypeEraser(def.getLanguageExtension(), typeArgs, def.getJavaClassObject().getTypeParameters());
    }
  }

  /**
   * Only a static-context type may have its arguments replaced, and instance types throw. The
   * eraser is rebuilt for later erasure, but fields already gathered by load() keep the types they
   * were erased to earlier.
   */
  void setTypeArgs(List<Type> typeArgs) {
    if (!isStaticCtx) {
      throw new UnsupportedOperationException("cannot set type args");
    }
    this.typeArgs = typeArgs;
    this.typeEraser = new TypeEraser(def.getLanguageExtension(), typeArgs, def.getJavaClassObject().getTypeParameters());
  }

  private boolean loaded = false;

  void load() {
    if (loaded) {
      return;
    }

    // The flag is set before scanning, so any call back into load() during the scan returns at
    // once instead of scanning again.
    loaded = true;

    // Caches one eraser per inherited generic declaring class, keyed by class identity, so the
    // supertype lookup runs once per class rather than once per field.
    Map<Class<?>, TypeEraser> erasers = new IdentityHashMap<>();

    // getFields yields public fields, inherited ones included. A static context skips instance
    // fields, and a field whose generic type resolves to null is left out entirely.
    for (Field field : def.getJavaClassObject().getFields()) {
      if (isStaticCtx && !Modifier.isStatic(field.getModifiers())) {
        continue;
      }
      Type type = def.getLanguageExtension().resolveType(field.getGenericType());
      if (type != null) {
        Class<?> declaringClass = field.getDeclaringClass();

        TypeEraser eraser = null;
        // Only fields declared in a generic class are erased: the class itself uses this type's
        // own eraser, and an inherited generic class uses the eraser of that supertype as seen
        // from this type.
        if (declaringClass.getTypeParameters().length > 0) {
          if (declaringClass == def.getJavaClassObject()) {
            eraser = typeEraser;
          } else {
            eraser = erasers.get(declaringClass);
            if (eraser == null) {
              eraser = ((JavaLanguageExtension)getLanguageExtension())
                      .getSuperTypeOfClass(this, declaringClass).getTypeEraser();
              erasers.put(declaringClass, eraser);
            }
          }
        }

        // The eraser stays null for fields of non-generic classes, and also when this type was
        // built without type arguments.
        if (eraser != null) {
          type = eraser.erase(type, field.getGenericType());
        }

        fieldNames.add(field.getName());
        fieldTypes.add(type);
      }
    }
    // Appended after the real fields: a field named class whose type is Class instantiated with
    // this type's instance type.
    if (isStaticCtx) {
      fieldNames.add("class");
      fieldTypes.add(def.getLanguageExtension()
              .resolveType(Class.class).instantiate(Collections.singletonList(getInstanceType())));
    }

    // Public constructors are kept whether or not this is a static context.
    for (Constructor constructor : def.getJavaClassObject().getConstructors()) {
      constructors.add(new JavaConstructor(this, constructor));
    }
    // Void methods and methods whose return class does not resolve are skipped. A static context
    // keeps only static methods, while an instance type keeps static and instance methods alike.
    for (Method method : def.getJavaClassObject().getMethods()) {
      Class<?> retClz = method.getReturnType();
      if (retClz == null || retClz == void.class) {
        continue;
      }
      Type type = def.getLanguageExtension().resolveType(retClz);
      if (type != null) {
        boolean isStatic = Modifier.isStatic(method.getModifiers());
        if (isStaticCtx) {
          if (isStatic) {
            addMethod(def.getLanguageExtension(), method);
          }
        } else {
          addMethod(def.getLanguageExtension(), method);
        }
      }
    }
  }

  /**
   * Appends to the overload list for the method's name, creating that list on first use; method
   * type variables are resolved to TypeParameters, and the array stays null for non-generic
   * methods.
   */
  private void addMethod(LanguageExtension<java.lang.reflect.Type, Class> languageExtension, Method method) {
    String name = method.getName();
    List<JavaUdtMethod> udtMethods = methods.computeIfAbsent(name, k -> new ArrayList<>());
    TypeVariable<Method>[] tvs = method.getTypeParameters();
    TypeParameter[] typeParameters = null;
    if (tvs.length > 0) {
      typeParameters = new TypeParameter[tvs.length];
      for (int i = 0; i < typeParameters.length; i++) {
        typeParameters[i] = (TypeParameter) languageExtension.resolveType(tvs[i]);
      }
    }
    udtMethods.add(new JavaUdtMethod(this, method, typeParameters));
  }

  /**
   * Returns null for an unknown name and the cached list itself when no type arguments are given.
   * Otherwise each overload is rebuilt as a new JavaUdtMethod that carries typeArg, and the cached
   * list is left as it was.
   */
  @Override
  public List<? extends UdtExecutable> getMethods(FunctionExecutionContext context, String name,
                                                  List<Type> typeArg) {
    load();
    initMethods(context);
    List<JavaUdtMethod> methods = this.methods.get(name);
    if (methods == null || typeArg == null || typeArg.isEmpty()) {
      return methods;
    }
    List<JavaUdtMethod> list = new ArrayList<>(methods.size());
    for (JavaUdtMethod m : methods) {
      list.add(new JavaUdtMethod(this, m.getJavaMethod(), m.getTypeParameters(), typeArg));
    }
    return list;
  }

  @Override
  public List<Type> getFieldTypes() {
    // Each field accessor loads first, so callers see the reflected fields instead of the empty
    // lists handed to the superclass.
    load();
    return super.getFieldTypes();
  }

  @Override
  public List<String> getFieldNames() {
    load();
    return super.getFieldNames();
  }

  @Override
  public Type getFieldType(int index) {
    load();
    return super.getFieldType(index);
  }

  @Override
  public int getFieldCount() {
    load();
    return super.getFieldCount();
  }

  @Override
  public String getFieldName(int index) {
    load();
    return super.getFieldName(index);
  }

  @Override
  public Type getFieldType(String fieldName) {
    load();
    return super.getFieldType(fieldName);
  }

  /**
   * Returns the internal list itself, after initMethods may have dropped constructors that failed
   * to initialize.
   */
  @Override
  public List<? extends UdtExecutable> getConstructors(FunctionExecutionContext context) {
    load();
    initMethods(context);
    return constructors;
  }

  @Override
  public String getLanguage() {
    return "JAVA";
  }

  @Override
  public UdtStructType getArrayType() {
    return JavaArrayType.create(def.getLanguageExtension(), this);
  }

  @Override
  public JavaClassType getInstanceType() {
    // A static context builds a fresh instance type from the definition with the same type
    // arguments and marks it raw, so every call returns a new object; an instance type returns
    // itself.
    if (isStaticCtx) {
      JavaClassType instantiate = def.instantiate(getTypeArguments());
      if (instantiate instanceof JavaClassTypeImpl) {
        ((JavaClassTypeImpl)instantiate).isRawType = true;
      }
      return instantiate;
    } else {
      return this;
    }
  }

  @Override
  public Type instantiate(List<Type> typeArguments) {
    return def.instantiate(typeArguments);
  }

  @Override
  public boolean isArrayType() {
    return false;
  }

  /**
   * A null context is stored but leaves the guard open, so a later call with a real context still
   * initializes. Each name's overload list is replaced only if some overload threw, and it keeps
   * just the overloads that succeeded: with three overloads and one failure, the name keeps two.
   */
  private void initMethods(FunctionExecutionContext context) {
    if (this.context != null) {
      return;
    }
    this.context = context;
    if (context != null) {
      // Iterates over a copy of the keys, so replacing entries with put cannot disturb the loop.
      ArrayList<String> keys = new ArrayList<>(methods.keySet());
      for (String key : keys) {
        List<JavaUdtMethod> javaUdtMethods = methods.get(key);
        boolean exceptions = false;
        List<JavaUdtMethod> ms = new ArrayList<>();
        for (JavaUdtMethod javaUdtMethod : javaUdtMethods) {
          try {
            javaUdtMethod.initialize(context);
            ms.add(javaUdtMethod);
          } catch (Exception ex) {
            exceptions = true;
          }
        }
        if (exceptions) {
          methods.put(key, ms);
        }
      }
      // The field switches to this new list only when a constructor throws. Later successes are
      // appended to the same list, so it ends up holding every constructor that initialized; if
      // none throws, the original list stays in place.
      List<JavaConstructor> constructors = new ArrayList<>();
      for (JavaConstructor constructor : this.constructors) {
        try {
          constructor.initialize(context);
          constructors.add(constructor);
        } catch (Exception ex) {
          this.constructors = constructors;
        }
      }
    }
  }

  @Override
  public boolean isUdtType() {
    return true;
  }

  @Override
  public String getName() {
    return getJavaClassObject().getCanonicalName();
  }

  @Override
  public Type getGenericTypeDefinition() {
    return def;
  }

  @Override
  public Class<?> getJavaClassObject() {
    return def.getJavaClassObject();
  }

  @Override
  public boolean isGenericType() {
    return def.isGenericTypeDefinition();
  }

  @Override
  public List<Type> getTypeArguments() {
    return typeArgs;
  }

  @Override
  public boolean isComparable() {
    return Comparable.class.isAssignableFrom(getJavaClassObject());
  }

  /**
   * Renders the canonical name, followed by the arguments in angle brackets when there are any: a
   * class Pair with arguments A and B prints as its canonical name plus <A, B>.
   */
  @Override
  public String toString() {
    List<Type> typeArgs = getTypeArguments();
    if (typeArgs == null || typeArgs.isEmpty()) {
      return getJavaClassObject().getCanonicalName();
    } else {
      StringBuilder sb = new StringBuilder(getJavaClassObject().getCanonicalName()).append("<");
      for (int i = 0; i < typeArgs.size(); i++) {
        if (i > 0) {
          sb.append(", ");
        }
        sb.append(typeArgs.get(i));
      }
      return sb.append(">").toString();
    }
  }

  /**
   * Compares the reflected class, the static-context flag and the type arguments, the same values
   * hashCode mixes in. Loaded members and isRawType are ignored, so a raw instance type equals a
   * non-raw one with equal arguments.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null || this.getClass() != o.getClass()) {
      return false;
    }
    JavaClassTypeImpl o1 = (JavaClassTypeImpl) o;
    if (getJavaClassObject() != o1.getJavaClassObject()) {
      return false;
    }
    if (isStaticCtx != o1.isStaticCtx) {
      return false;
    }
    if (getTypeArguments() == null) {
      return o1.getTypeArguments() == null;
    } else if (o1.getTypeArguments() == null) {
      return false;
    }
    return getTypeArguments().equals(o1.getTypeArguments());
  }

  @Override
  public int hashCode() {
    int result = getClass().hashCode();
    result = 31 * result + def.getJavaClassObject().hashCode();
    result = 31 * result + Boolean.hashCode(isStaticCtx);
    result = 31 * result + (getTypeArguments() != null ? getTypeArguments().hashCode() : 0);
    return result;
  }

  /**
   * Unlike load(), this reads only the fields declared by this class, at any visibility and static
   * or not, with no static-context filter. It erases with this type's own eraser only and builds a
   * new struct on each call.
   */
  @Override
  public StructType getAllFields() {
    List<String> names = new ArrayList<>();
    List<Type> types = new ArrayList<>();
    for (Field field : def.getJavaClassObject().getDeclaredFields()) {
      Type type = def.getLanguageExtension().resolveType(field.getGenericType());
      if (type != null) {
        if (typeEraser != null) {
          type = typeEraser.erase(type, field.getGenericType());
        }
        names.add(field.getName());
        types.add(type);
      }
    }
    return new CaseSensitiveStructType(names, types);
  }

  /**
   * A visitor that handles UDT types gets the JavaClassType overload; any other visitor gets the
   * plain TypeVisitor call.
   */
  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    if (v instanceof UdtTypeVisitor) {
      return ((UdtTypeVisitor<R, P>) v).visit((JavaClassType) this, p);
    }
    return v.visit(this, p);
  }

  @Override
  public TypeEraser getTypeEraser() {
    return typeEraser;
  }

  @Override
  public LanguageExtension<java.lang.reflect.Type, Class> getLanguageExtension() {
    return def.getLanguageExtension();
  }

  @Override
  public boolean isRawType() {
    return isRawType;
  }

  @Override
  public boolean isStatic() {
    return isStaticCtx;
  }

  /**
   * Returns the live internal map after loading and initialization, so anything a caller changes
   * in it affects later lookups.
   */
  @Override
  public Map<String, List<JavaUdtMethod>> getAllMethods(FunctionExecutionContext ctx) {
    load();
    initMethods(ctx);
    return methods;
  }
}
