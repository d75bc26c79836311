package com.aliyun.odps.compiler.util;

import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.UdfResolveException;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;

/**
 * Checks that the types of a UDF signature are usable under the current type conversion (its
 * type-system settings).
 */
public class UdfTypeEnable {

  /**
   * ANY is allowed, but primitive types must be enabled like any other type.
   */
  public static void validate(FunctionSignature sig, TypeConversion typeConversion) {
    validate(sig, typeConversion, false, true);
  }

  /**
   * Throws a UdfResolveException for a parameter or return type the type conversion does not
   * enable. allowPrimitiveType lets primitive types pass regardless; allowAnyType lets ANY pass.
   */
  public static void validate(FunctionSignature sig, TypeConversion typeConversion,
                              boolean allowPrimitiveType, boolean allowAnyType) {
    // A null signature or null conversion skips every check.
    if (sig == null || typeConversion == null) {
      return;
    }
    if (sig.getParametersInfo() != null) {
      for (FunctionParameterInfo p : sig.getParametersInfo().getParameters()) {
        check(p.getType(), typeConversion, allowPrimitiveType, allowAnyType);
      }
    }
    if (sig.getReturnType() != null) {
      check(sig.getReturnType().getType(), typeConversion, allowPrimitiveType, allowAnyType);
    }
  }

  private static void check(Type type, TypeConversion typeConversion,
                            boolean allowPrimitiveType, boolean allowAnyType) {
    // ANY is decided by allowAnyType alone, never by isEnabled.
    if (type == PrimitiveTypes.ANY) {
      if (!allowAnyType) {
        throw new UdfResolveException("function.udf.type.disabled", type);
      }
      return;
    }
    // With allowPrimitiveType set, non-primitive types still go through isEnabled.
    if (allowPrimitiveType && type.isPrimitive()) {
      return;
    }
    if (!typeConversion.isEnabled(type)) {
      throw new UdfResolveException("function.udf.type.disabled", type);
    }
  }
}
