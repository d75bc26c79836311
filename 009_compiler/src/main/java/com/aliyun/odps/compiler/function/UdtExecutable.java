package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.function.udf.OdpsUdfPropertyFlags;

import java.util.HashMap;
import java.util.Map;

/**
 * A method or constructor of a user-defined type, callable as a function.
 */
public interface UdtExecutable extends Function {

  Object invoke(InstanceMethodResolvedFunctionSignature resolvedSig, Object context, Object[] args);

  boolean isStatic();

  /**
   * Adds the executable's own properties to those the plan carries for the call.
   */
  void getProperties(Map<String, String> props);

  String getLanguage();

  String getClassName();

  /**
   * The properties by which the plan names a call of a user-defined type's member: language,
   * class, member name and whether it is static.
   */
  class UdtProperties {

    /**
     * Written under the UDF version property, so the plan can tell these properties belong to a
     * user-defined type's member.
     */
    public static final String UDF_VERSION = "UDT_V0";
    public static final String METHOD_NAME = "UDT_METHOD_NAME";
    public static final String STATIC = "UDT_STATIC";

    public static Map<String, String> getUdtProperties(String language, String className,
                                                       String methodName, boolean isStatic) {
      // A fresh map on every call, so callers may change it freely; isStatic is stored as "true"
      // or "false".
      Map<String, String> props = new HashMap<>();
      props.put(OdpsUdfPropertyFlags.PROPERTY_UDF_VERSION, UDF_VERSION);
      props.put(OdpsUdfPropertyFlags.PROPERTY_LANGUAGE, language);
      props.put(OdpsUdfPropertyFlags.PROPERTY_CLASS_NAME, className);
      props.put(METHOD_NAME, methodName);
      props.put(STATIC, String.valueOf(isStatic));
      return props;
    }

    public static Map<String, String> getUdtProperties(UdtExecutable executable,
                                                       Map<String, String> props) {
      // The standard properties go in first and the executable's own after, so getProperties may
      // overwrite any of them; the given map is filled and returned.
      props.putAll(getUdtProperties(executable.getLanguage(), executable.getClassName(),
                                    executable.getName(), executable.isStatic()));
      executable.getProperties(props);
      return props;
    }
  }
}
