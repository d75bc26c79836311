/*
 * Resolves Java reflection types to SQL types, and finds the Java class that holds values of a SQL
 * type. resolveType looks a plain class up in CLASS_TYPES and turns List and Map into ARRAY and
 * MAP of their resolved arguments. It replaces a type variable by its binding in actuals, or else
 * by a cached type parameter that carries its annotation constraints, and it hands any other class
 * to a JavaClassTypeDefinition. getSuperTypeOfClass walks the generic supertypes with
 * findSuperType and then resolves the supertype's arguments against the bindings it collected.
 * Assignment and conversion questions go to the TypeConversion given to setTypeConversion.
 */
package com.aliyun.odps.compiler.type;

import com.aliyun.odps.compiler.function.IsComparable;
import com.aliyun.odps.compiler.function.IsNumber;
import com.aliyun.odps.compiler.function.IsPrimitive;
import com.aliyun.odps.data.Binary;
import com.aliyun.odps.data.Char;
import com.aliyun.odps.data.IntervalDayTime;
import com.aliyun.odps.data.IntervalYearMonth;
import com.aliyun.odps.data.Varchar;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps Java classes to SQL types and back: boxed values (Long → BIGINT, BigDecimal → DECIMAL of
 * yet unknown precision, String → STRING, java.util.Date → DATETIME...), List and Map to ARRAY
 * and MAP, a type variable to a type parameter (with the @IsComparable, @IsNumber, @IsPrimitive
 * constraints on it) and any other class to its Java class type.
 */
public class JavaLanguageExtension
    implements LanguageExtension<java.lang.reflect.Type, Class> {

  /**
   * Insertion order matters because reflectType returns the first non-primitive key for a type, so
   * DATE maps back to java.sql.Date rather than LocalDate, and BINARY to Binary rather than
   * byte[].
   */
  private static final Map<Class<?>, Type> CLASS_TYPES = new LinkedHashMap<>();

  static {
    CLASS_TYPES.put(Long.class, PrimitiveTypes.BIGINT);
    CLASS_TYPES.put(long.class, PrimitiveTypes.BIGINT);
    CLASS_TYPES.put(Integer.class, PrimitiveTypes.INT);
    CLASS_TYPES.put(int.class, PrimitiveTypes.INT);
    CLASS_TYPES.put(Short.class, PrimitiveTypes.SMALLINT);
    CLASS_TYPES.put(short.class, PrimitiveTypes.SMALLINT);
    CLASS_TYPES.put(Byte.class, PrimitiveTypes.TINYINT);
    CLASS_TYPES.put(byte.class, PrimitiveTypes.TINYINT);
    CLASS_TYPES.put(Double.class, PrimitiveTypes.DOUBLE);
    CLASS_TYPES.put(double.class, PrimitiveTypes.DOUBLE);
    CLASS_TYPES.put(Float.class, PrimitiveTypes.FLOAT);
    CLASS_TYPES.put(float.class, PrimitiveTypes.FLOAT);
    CLASS_TYPES.put(Boolean.class, PrimitiveTypes.BOOLEAN);
    CLASS_TYPES.put(boolean.class, PrimitiveTypes.BOOLEAN);
    CLASS_TYPES.put(String.class, PrimitiveTypes.STRING);
    CLASS_TYPES.put(BigDecimal.class, DecimalType.DECIMAL_UNKNOWN_PRECISION_SCALE);
    CLASS_TYPES.put(java.sql.Timestamp.class, PrimitiveTypes.TIMESTAMP);
    CLASS_TYPES.put(java.sql.Date.class, PrimitiveTypes.DATE);
    CLASS_TYPES.put(java.time.LocalDate.class, PrimitiveTypes.DATE);
    CLASS_TYPES.put(java.util.Date.class, PrimitiveTypes.DATETIME);
    CLASS_TYPES.put(Binary.class, PrimitiveTypes.BINARY);
    CLASS_TYPES.put(byte[].class, PrimitiveTypes.BINARY);
    CLASS_TYPES.put(Char.class, CharType.CHAR_MAX);
    CLASS_TYPES.put(Varchar.class, VarCharType.VAR_CHAR_MAX);
    CLASS_TYPES.put(IntervalDayTime.class, PrimitiveTypes.INTERVAL_DAY_TIME);
    CLASS_TYPES.put(IntervalYearMonth.class, PrimitiveTypes.INTERVAL_YEAR_MONTH);
    CLASS_TYPES.put(Void.class, PrimitiveTypes.VOID);
    CLASS_TYPES.put(void.class, PrimitiveTypes.VOID);
    CLASS_TYPES.put(Object.class, PrimitiveTypes.ANY);
  }

  /**
   * Must be set before canAssignTo or getConverter is called, since both only delegate to it.
   */
  private TypeConversion typeConversion;

  /**
   * Caches one TypeParameter per type variable, so resolving the same variable twice gives the
   * same object, which TypeEraser then uses as a map key.
   */
  private final Map<TypeVariable<?>, TypeParameter> typeParameters = new HashMap<>();

  private final Map<Class<?>, JavaClassTypeDefinition> definitions = new HashMap<>();

  @Override
  public void setTypeConversion(TypeConversion conversion) {
    this.typeConversion = conversion;
  }

  @Override
  public boolean canAssignTo(Type srcType, Type dstType) {
    return typeConversion.canAssignTo(srcType, dstType);
  }

  @Override
  public TypeConverter getConverter(Type srcType, Type dstType) {
    return typeConversion.getConverter(srcType, dstType);
  }

  /**
   * Built-in values are already held boxed, so the type stays as it is.
   */
  @Override
  public Type getBoxingType(Type type) {
    return type;
  }

  @Override
  public Type getBuiltinType(Type type) {
    return type;
  }

  @Override
  public UdtStructType getStaticContext(Class clazz) {
    return definition(clazz).getStaticContext();
  }

  /**
   * Synchronized because both caches are plain HashMaps shared by every caller of this instance.
   */
  private synchronized JavaClassTypeDefinition definition(Class<?> clazz) {
    return definitions.computeIfAbsent(clazz, c -> new JavaClassTypeDefinition(this, c));
  }

  /**
   * The type of the given supertype (class or interface) of a Java class type, with the type
   * arguments the class hands on to it, or null when the class does not extend it.
   */
  public JavaClassType getSuperTypeOfClass(Type type, Class<?> superClass) {
    // The type must be a JavaClassType; anything else fails with a ClassCastException.
    JavaClassType classType = (JavaClassType) type;
    Map<TypeVariable<?>, java.lang.reflect.Type> actuals = new HashMap<>();
    java.lang.reflect.Type found = findSuperType(classType.getJavaClassObject(), superClass, actuals);
    if (found == null) {
      return null;
    }
    // A supertype reached without type arguments, such as a raw Comparable, is instantiated with
    // null arguments.
    if (!(found instanceof ParameterizedType)) {
      return definition(superClass).instantiate(null);
    }
    List<Type> args = new ArrayList<>();
    // Each argument is resolved against the bindings that findSuperType collected. For class
    // Foo<T> extends Box<T> seen as Foo<INT>, the search starts from the raw Foo class, so T stays
    // a type parameter and the eraser then replaces it by INT.
    for (java.lang.reflect.Type arg : ((ParameterizedType) found).getActualTypeArguments()) {
      Type resolved = resolveType(arg, actuals);
      if (resolved != null && classType.getTypeEraser() != null) {
        resolved = classType.getTypeEraser().erase(resolved, arg);
      }
      args.add(resolved);
    }
    return definition(superClass).instantiate(args);
  }

  /**
   * The generic form of superClass among the supertypes of t, recording in actuals what each type
   * variable on the way stands for.
   */
  private java.lang.reflect.Type findSuperType(java.lang.reflect.Type t, Class<?> superClass,
      Map<TypeVariable<?>, java.lang.reflect.Type> actuals) {
    Class<?> raw = (Class<?>) (t instanceof ParameterizedType ? ((ParameterizedType) t).getRawType() : t);
    if (t instanceof ParameterizedType) {
      // Records each variable of raw against its argument, e.g. visiting Box<T> from Foo maps
      // Box's T to Foo's T, a link that resolveType later follows.
      TypeVariable<?>[] vars = raw.getTypeParameters();
      java.lang.reflect.Type[] args = ((ParameterizedType) t).getActualTypeArguments();
      for (int i = 0; i < vars.length; i++) {
        actuals.put(vars[i], args[i]);
      }
    }
    if (raw == superClass) {
      return t;
    }
    // Searches depth-first, superclass before interfaces, and the first branch that reaches
    // superClass wins.
    List<java.lang.reflect.Type> supers = new ArrayList<>();
    if (raw.getGenericSuperclass() != null) {
      supers.add(raw.getGenericSuperclass());
    }
    supers.addAll(java.util.Arrays.asList(raw.getGenericInterfaces()));
    for (java.lang.reflect.Type s : supers) {
      java.lang.reflect.Type found = findSuperType(s, superClass, actuals);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * The SQL type of a Java type, or null when it has none.
   */
  @Override
  public Type resolveType(java.lang.reflect.Type t) {
    // Starts with no bindings, so every type variable reached directly becomes a type parameter.
    return resolveType(t, new HashMap<>());
  }

  /**
   * As resolveType, with the type variables in actuals standing for the Java types they map to.
   */
  public Type resolveType(java.lang.reflect.Type t,
                          Map<TypeVariable<?>, java.lang.reflect.Type> actuals) {
    if (t instanceof Class) {
      Class<?> c = (Class<?>) t;
      // The table lookup comes first, so mapped classes never reach the List, Map or interface
      // checks.
      Type known = CLASS_TYPES.get(c);
      if (known != null) {
        return known;
      }
      // A raw List or any implementation such as ArrayList gives ARRAY<ANY>, and raw Map types
      // give MAP<ANY, ANY>.
      if (List.class.isAssignableFrom(c)) {
        return BuiltInArrayTypeDefinition.getInstance().instantiate(PrimitiveTypes.ANY);
      }
      if (Map.class.isAssignableFrom(c)) {
        return BuiltInMapTypeDefinition.getInstance().instantiate(PrimitiveTypes.ANY,
                                                                   PrimitiveTypes.ANY);
      }
      if (c.isInterface() || Number.class == c) {
        return PrimitiveTypes.ANY;
      }
      return definition(c).instantiate(null);
    }
    if (t instanceof ParameterizedType) {
      ParameterizedType pt = (ParameterizedType) t;
      Class<?> raw = (Class<?>) pt.getRawType();
      java.lang.reflect.Type[] args = pt.getActualTypeArguments();
      // Only List subtypes and Collection itself become arrays: List<Long> gives ARRAY<BIGINT>,
      // while Set<String> falls to the interface branch below and gives ANY.
      if (List.class.isAssignableFrom(raw) || java.util.Collection.class == raw) {
        return instantiate(BuiltInArrayTypeDefinition.getInstance(), actuals, args[0]);
      }
      if (Map.class.isAssignableFrom(raw)) {
        return instantiate(BuiltInMapTypeDefinition.getInstance(), actuals, args[0], args[1]);
      }
      // Type arguments are dropped here, so Comparable<String> resolves like a raw Comparable, to
      // ANY.
      if (CLASS_TYPES.containsKey(raw) || raw.isInterface()) {
        return resolveType(raw, actuals);
      }
      // A generic Java class is instantiated with its resolved arguments, or gives null if any
      // argument cannot be resolved.
      return instantiate(definition(raw), actuals, args);
    }
    if (t instanceof TypeVariable) {
      java.lang.reflect.Type actual = actuals.get(t);
      // The actual != t test stops a variable bound to itself from recursing forever.
      if (actual != null && actual != t) {
        return resolveType(actual, actuals);
      }
      return typeParameter((TypeVariable<?>) t);
    }
    if (t instanceof WildcardType) {
      // Only the first upper bound counts, and both ? and ? super X have Object as that bound, so
      // they give ANY.
      return resolveType(((WildcardType) t).getUpperBounds()[0], actuals);
    }
    // Any other reflect type, such as a generic array type, has no SQL type.
    return null;
  }

  /**
   * Resolves every argument with the same bindings and returns null as soon as one fails, without
   * instantiating the definition.
   */
  private Type instantiate(Type definition, Map<TypeVariable<?>, java.lang.reflect.Type> actuals,
                           java.lang.reflect.Type... args) {
    List<Type> types = new ArrayList<>();
    for (java.lang.reflect.Type a : args) {
      Type resolved = resolveType(a, actuals);
      if (resolved == null) {
        return null;
      }
      types.add(resolved);
    }
    return definition.instantiate(types);
  }

  private synchronized TypeParameter typeParameter(TypeVariable<?> var) {
    TypeParameter p = typeParameters.get(var);
    if (p == null) {
      Set<TypeParameterConstraint> constraints = new HashSet<>();
      for (Annotation a : var.getAnnotations()) {
        if (a instanceof IsComparable) {
          constraints.add(new Constraint("comparable") {
            @Override
            public boolean test(Type type) {
              return type == PrimitiveTypes.VOID || type.isComparable();
            }
          });
        } else if (a instanceof IsPrimitive) {
          constraints.add(new Constraint("primitive") {
            @Override
            public boolean test(Type type) {
              return type.isPrimitive();
            }
          });
        } else if (a instanceof IsNumber) {
          final boolean allowString = ((IsNumber) a).allowString();
          constraints.add(new Constraint("number") {
            @Override
            public boolean test(Type type) {
              // && binds tighter than ||, so string types pass only when allowString is set, while
              // numeric types and VOID always pass.
              return type.isNumeric() || type == PrimitiveTypes.VOID
                     || allowString && type instanceof AbstractStringType;
            }
          });
        }
      }
      // The parameter is named after the Java variable, e.g. T, and is cached before returning so
      // later calls skip the annotation scan.
      p = new SimpleTypeParameter(var.getName(), constraints);
      typeParameters.put(var, p);
    }
    return p;
  }

  private abstract static class Constraint implements TypeParameterConstraint {
    private final String name;

    Constraint(String name) {
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * The Java class values of the type are held in.
   */
  @Override
  public Class reflectType(Type type, boolean purged) {
    // Decimal, CHAR and VARCHAR are tested by class first because their instances can carry any
    // precision or length, while the table holds just one instance of each, matched by identity.
    if (type instanceof DecimalType) {
      return BigDecimal.class;
    }
    if (type instanceof CharType) {
      return Char.class;
    }
    if (type instanceof VarCharType) {
      return Varchar.class;
    }
    if (type.isGenericType()) {
      Type def = type.getGenericTypeDefinition();
      // Every generic type other than a MAP is taken to be an array and is held in a List.
      return def instanceof BuiltInMapTypeDefinition ? Map.class : List.class;
    }
    // Matches the table by identity and skips primitive keys so that values are reported boxed:
    // INT gives Integer, not int.
    for (Map.Entry<Class<?>, Type> e : CLASS_TYPES.entrySet()) {
      if (e.getValue() == type && !e.getKey().isPrimitive()) {
        return e.getKey();
      }
    }
    // Any type not matched above falls back to Object.
    return Object.class;
  }
}
