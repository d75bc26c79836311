/*
 * Maps between Java classes, ODPS type names and OdpsType values for five types: double, bigint,
 * datetime, boolean and string. Any other type throws, so an unsupported column is reported at
 * conversion time.
 */
package com.aliyun.odps.xlib.common;

import com.aliyun.odps.OdpsType;

import java.util.Date;

public class TypeConvert {
  // transformer Type to String
  public static String classToString(Class type) {
    // Boxed and primitive forms map to the same name, e.g. long.class and Long.class both give
    // "bigint"; Date stands for datetime.
    if (type == Double.class || type == double.class) {
      return "double";
    } else if (type == Long.class || type == long.class) {
      return "bigint";
    } else if (type == Date.class) {
      return "datetime";
    } else if (type == Boolean.class || type == boolean.class) {
      return "boolean";
    } else if (type == String.class) {
      return "string";
    }

    else {
      throw new RuntimeException("Not support type: " + type.toString());
    }
  }

  /**
   * Java Type与Job内直接访问所用类型的对应关系
   */
  public static String classToString4Job(Class type) {
    // Differs from classToString only in that Long becomes "long" and Boolean becomes "short".
    if (type == Double.class || type == double.class) {
      return "double";
    } else if (type == Long.class || type == long.class) {
      return "long";
    } else if (type == Date.class) {
      return "datetime";
    } else if (type == Boolean.class || type == boolean.class) {
      return "short";
    } else if (type == String.class) {
      return "string";
    }

    else {
      throw new RuntimeException("Not support type: " + type.toString());
    }
  }

  /**
   * transformer Types to Strings
   *
   * @param types
   * @return
   * @throws Exception
   */
  public static String[] classArrayToStringArray(Class types[]) throws Exception {
    // A null array throws, and the first unsupported element aborts the whole conversion.
    if (null == types) {
      throw new Exception("The input type array is null.");
    }
    String[] resultTypes = new String[types.length];
    for (int i = 0; i < types.length; i++) {
      resultTypes[i] = classToString(types[i]);
    }
    return resultTypes;
  }

  // transformer OdpsColType to Type
  public static Class odpsTypeToClass(OdpsType type) throws Exception {
    // Always yields boxed classes, so results can be compared with == against Double.class and the
    // like.
    if (type == OdpsType.BOOLEAN) {
      return Boolean.class;
    } else if (type == OdpsType.DATETIME) {
      return Date.class;
    } else if (type == OdpsType.BIGINT) {
      return Long.class;
    } else if (type == OdpsType.DOUBLE) {
      return Double.class;
    } else if (type == OdpsType.STRING) {
      return String.class;
    } else {
      throw new Exception("" + type + " not support yet");
    }
  }

  // transformer String to Type
  public static Class stringToClass(String type) throws Exception {
    // Case is ignored, e.g. "Double" and "DOUBLE" both give Double.class, so output from
    // classToString converts back here.
    if (type.compareToIgnoreCase("boolean") == 0) {
      return Boolean.class;
    } else if (type.compareToIgnoreCase("DATETIME") == 0) {
      return Date.class;
    } else if (type.compareToIgnoreCase("BIGINT") == 0) {
      return Long.class;
    } else if (type.compareToIgnoreCase("double") == 0) {
      return Double.class;
    } else if (type.compareToIgnoreCase("string") == 0) {
      return String.class;
    } else {
      throw new Exception("" + type + " not support yet");
    }
  }

  // transformer Strings to Types
  public static Class[] stringArrayToClassArray(String[] types) throws Exception {
    // Follows the same rules as classArrayToStringArray, in the other direction.
    if (null == types) {
      throw new Exception("The input type array is null.");
    }
    Class[] resultTypes = new Class[types.length];
    for (int i = 0; i < types.length; i++) {
      resultTypes[i] = stringToClass(types[i]);
    }
    return resultTypes;
  }
}
