/*
 * Evaluates SQL comparison operators: equality, null-safe equality, inequality and ordering. Each
 * returns null when a compared value is null, except the null-safe forms. Generic EQUAL dispatches
 * on the runtime class of its first argument to the double, struct, list and map comparisons,
 * which call back into it for nested values. Outside Hive-compatible mode, doubles are equal
 * within a relative tolerance, and the double ordering operators check that EQUAL first so that
 * ordering never contradicts equality.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.IsComparable;
import com.aliyun.odps.compiler.function.IsPrimitive;
import com.aliyun.odps.data.Struct;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class BuiltInComparisonOperators extends BuiltInFunctionProvider {
  public <T> Boolean EQUAL(T a, T b) {
    if (a == null || b == null) {
      return null;
    }
    if (a instanceof Double) {
      // Dispatch looks only at the first argument's class, so b is cast to the same type and must
      // share it, or the cast throws ClassCastException.
      return EQUAL((Double)a, (Double)b);
    }
    if (a instanceof Struct) {
      return equal((Struct)a, (Struct) b);
    }
    if (a instanceof List) {
      return EQUAL((List)a, (List)b);
    }
    if (a instanceof Map) {
      return equal((Map)a, (Map)b);
    }
    // decimals of one value and another scale (12.35, 12.350) are equal, as GT and LT compare them
    if (a instanceof BigDecimal) {
      return ((BigDecimal)a).compareTo((BigDecimal)b) == 0;
    }
    return a.equals(b);
  }

  public Boolean EQUAL(Double a, Double b) {
    if (a == null || b == null) {
      return null;
    }
    if (a.equals(b)) {
      // Double.equals treats NaN as equal to itself and 0.0 as different from -0.0. The tolerant
      // checks below then accept -0.0 against 0.0, since all three exponents are -1023.
      return true;
    } else if (!hiveCompatible) {
      int expo1 = getExponent(a);
      int expo2 = getExponent(b);
      int expo3 = getExponent(a-b);
      if (expo1 == -1023 && expo2 == -1023 && expo3 == -1023) {
        //a == b == a-b == 0;
        return true;
      }
      // Two values are equal when the exponent of their difference is more than 48 below both
      // operands' exponents, roughly a relative difference under 2^-48. For a = 1.0 (exponent 0)
      // and b = 1.0 + 2^-50, a - b has exponent -50, and -50 - 0 < -48, so they compare equal.
      if ((expo3 - expo1 < -48) && (expo3 - expo2 < -48)) {
        return true;
      }
    }
    return false;
  }

  public <T> Boolean EQUAL(List<T> a, List<T> b) {
    if (a == null || b == null) {
      return null;
    }
    if ((Object)a == b) {
      return true;
    }
    int size = a.size();
    if (size != b.size()) {
      return false;
    }
    for (int i = 0; i < size; ++i) {
      T elementA = a.get(i);
      T elementB = b.get(i);
      // Elements go through the generic EQUAL, so a null element in either list makes the whole
      // comparison null rather than false.
      Boolean equals = EQUAL(elementA, elementB);
      if (equals == null) {
        return null;
      }
      if (!equals) {
        return false;
      }
    }
    return true;
  }

  public <K, V> Boolean equal(Map<K, V> a, Map<K, V> b) {
    if (a == null || b == null) {
      return null;
    }
    if ((Object)a == b) {
      return true;
    }
    int size = a.size();
    if (size != b.size()) {
      return false;
    }
    // Maps of equal size that are not the same object end in a RuntimeException.
    throw new RuntimeException("compare Map is not currently supported");
  }

  private Boolean equal(Struct a, Struct b) {
    if (a == null || b == null) {
      return null;
    }
    if ((Object)a == b) {
      return true;
    }
    int fieldCount = a.getFieldCount();
    if (fieldCount != b.getFieldCount()) {
      return false;
    }
    for (int i = 0; i < fieldCount; ++i) {
      final String nameA = a.getFieldName(i);
      final String nameB = b.getFieldName(i);
      // Fields are matched by position, and their names must agree as well as their values.
      if (!nameA.equals(nameB)) {
        return false;
      }
      final Object valueA = a.getFieldValue(i);
      final Object valueB = b.getFieldValue(i);
      // Double fields use the tolerant comparison directly. A null field value goes to the generic
      // EQUAL and makes the result null.
      if (valueA instanceof Double && valueB instanceof Double) {
        if (!EQUAL((Double)valueA, (Double)valueB)) {
          return false;
        }
      } else {
        Boolean equals = EQUAL(valueA, valueB);
        if (equals == null) {
          return null;
        }
        if (!equals) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Masks off the sign and fraction bits, shifts the eleven exponent bits down and removes the
   * bias. So 1.0 gives 0, 2.0 gives 1 and 0.0 gives -1023.
   */
  private static int getExponent(double a) {
    long longA = Double.doubleToLongBits(a);
    longA = longA & 0x7ff0000000000000L;
    longA >>= 52;
    return (int)(longA - 1023);
  }

  public <@IsPrimitive T> Boolean EQUAL_NS(T a, T b) {
    // Unlike EQUAL, two nulls compare true and a single null compares false.
    if (a == null && b == null) {
      return true;
    } else if (a != null && b != null) {
      return EQUAL(a, b);
    } else {
      return false;
    }
  }

  public Boolean EQUAL_NS(Double a, Double b) {
    if (a == null && b == null) {
      return true;
    } else if (a != null && b != null) {
      return EQUAL(a, b);
    } else {
      return false;
    }
  }

  public <@IsPrimitive T> Boolean NE(T a, T b) {
    return a == null || b == null ? null : !EQUAL(a, b);
  }

  public Boolean NE(Double a, Double b) {
    return a == null || b == null ? null : !EQUAL(a, b);
  }

  public <@IsPrimitive @IsComparable T extends Comparable<T>> Boolean GT(T a, T b) {
    return a == null || b == null ? null : a.compareTo(b) > 0;
  }

  public Boolean GT(Double a, Double b) {
    if (a == null || b == null) {
      return null;
    }
    // Values within EQUAL's tolerance are never greater, which keeps GT consistent with EQUAL.
    if (EQUAL(a, b)) {
      return false;
    }
    return a.compareTo(b) > 0;
  }

  public <@IsPrimitive @IsComparable T extends Comparable<T>> Boolean GE(T a, T b) {
    return a == null || b == null ? null : a.compareTo(b) >= 0;
  }

  public Boolean GE(Double a, Double b) {
    if (a == null || b == null) {
      return null;
    }
    if (EQUAL(a, b)) {
      return true;
    }
    // Tolerantly equal values were already accepted above, so only a strictly greater value
    // remains true here.
    return a.compareTo(b) > 0;
  }

  public static <@IsPrimitive @IsComparable T extends Comparable<T>> Boolean LT(T a, T b) {
    return a == null || b == null ? null : a.compareTo(b) < 0;
  }

  public Boolean LT(Double a, Double b) {
    if (a == null || b == null) {
      return null;
    }
    if (EQUAL(a, b)) {
      return false;
    }
    return a.compareTo(b) < 0;
  }

  @ODPSFunction
  public static <@IsPrimitive @IsComparable T extends Comparable<T>> Boolean LE(T a, T b) {
    return a == null || b == null ? null : a.compareTo(b) <= 0;
  }

  @ODPSFunction
  public Boolean LE(Double a, Double b) {
    if (a == null || b == null) {
      return null;
    }
    if (EQUAL(a, b)) {
      return true;
    }
    return a.compareTo(b) < 0;
  }
}
