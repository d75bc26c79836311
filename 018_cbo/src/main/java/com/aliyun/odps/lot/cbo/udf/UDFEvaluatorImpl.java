/*
 * Runs a user-defined function class by reflection. The constructor creates one instance of the
 * class through its no-argument constructor. It then resolves a public non-static `evaluate`
 * method whose parameter classes are mapped from the Calcite SQL types of the arguments. Each
 * `evaluate` call passes the row array to that method on the shared instance. Reflection failures
 * are rethrown as unchecked `RuntimeException`s.
 */
package com.aliyun.odps.lot.cbo.udf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;

import org.apache.calcite.rel.type.RelDataType;

public class UDFEvaluatorImpl implements UDFEvaluator {

  private Object udf;
  private Method evalMethod;

  /**
   * The `types` array must list the SQL types of the arguments in call order, because `findMethod`
   * matches parameters by position.
   */
  public UDFEvaluatorImpl(Class clz, RelDataType[] types) {
    try {
      udf = clz.newInstance();
      evalMethod = findMethod(clz, "evaluate", types);
      // The method is invoked on `udf`, so a static `evaluate` is rejected even when its signature
      // matches.
      if (Modifier.isStatic(evalMethod.getModifiers())) {
        throw new RuntimeException(evalMethod + " can't be static");
      }
    } catch (InstantiationException | IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Object evaluate(Object[] input) {
    try {
      // `input` must hold boxed values of the classes chosen by `findMethod`, one per parameter,
      // or `invoke` fails.
      return evalMethod.invoke(udf, input);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Resolves the method by exact parameter classes through `getMethod`, which finds only public
   * methods, inherited ones included; for example, (INTEGER, VARCHAR) needs `evaluate(Long,
   * String)`, and a primitive `long` parameter would not match.
   */
  public static Method findMethod(Class<?> clz, String methodName, RelDataType[] types) {
    Class<?>[] parameterTypes =
        new Class<?>[types.length];
    for (int i = 0; i < types.length; i++) {
      switch (types[i].getSqlTypeName()) {
        case BOOLEAN:
          parameterTypes[i] = Boolean.class;
          break;
        case TINYINT:
        case SMALLINT:
        case INTEGER:
        case BIGINT:
          // All integer widths share `Long`, so a UDF cannot overload `evaluate` on different
          // integer widths.
          parameterTypes[i] = Long.class;
          break;
        case FLOAT:
        case DOUBLE:
          parameterTypes[i] = Double.class;
          break;
        case DATE:
        case TIMESTAMP:
          // Dates and timestamps are also passed as `Long` values.
          parameterTypes[i] = Long.class;
          break;
        case DECIMAL:
          parameterTypes[i] = BigDecimal.class;
          break;
        case VARCHAR:
        case CHAR:
          parameterTypes[i] = String.class;
          break;

        default:
          // Any SQL type not listed above cannot be bound, and it fails before a lookup is tried.
          throw new UnsupportedOperationException("Unsupported type:" + types[i]);
      }
    }
    try {
      return clz.getMethod(methodName, parameterTypes);
    } catch (SecurityException | NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
  }
}
