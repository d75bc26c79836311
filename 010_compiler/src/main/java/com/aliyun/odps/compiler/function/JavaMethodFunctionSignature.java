/*
 * Builds the return descriptor of a Java method from its generic return type. A non-UDT result is
 * returned unchanged. For a UDT, the language extension is asked for its builtin type, and if that
 * is no longer a UDT the original descriptor is kept. Otherwise the type is replaced by
 * GenericStructType.of(udt) when that gives a struct with at least one field, keeping the name,
 * counts and constraints.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.GenericStructType;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.compiler.type.UdtStructType;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;

public class JavaMethodFunctionSignature
    extends JavaExecutableFunctionSignature {

  /**
   * Hides the superclass field of the same name; the superclass constructor assigns its own field,
   * not this one.
   */
  TypeConversion typeConversion;


  protected JavaMethodFunctionSignature(TypeConversion typeConversion,
      final Method method,
      Map<ModifierType, RequirementLevel> modifiers) {
    super(typeConversion, method, modifiers);
  }

  @Override
  protected FunctionParameterInfo getMethodReturnType(TypeConversion typeConversion,
      Executable method) {
    Method javaMethod = (Method)method;
    Type genericReturnType = javaMethod.getGenericReturnType();
    FunctionParameterInfo ret =
        createParameterInfo(typeConversion, genericReturnType, null, "_ret_", false);
    com.aliyun.odps.compiler.type.Type retType = ret.getType();
    if (!retType.isUdtType()) {
      return ret;
    }
    UdtStructType udt = (UdtStructType) retType;
    com.aliyun.odps.compiler.type.Type rett = udt.getLanguageExtension().getBuiltinType(udt);

    // user define type
    if (!rett.isUdtType()) {
      return ret;        
    }

    StructType fallback = GenericStructType.of(udt);

    // A missing or field-less struct keeps the UDT descriptor, so a replacement is only made when
    // there is a real struct to use.
    if (fallback == null || fallback.getFieldCount() == 0) {
      return ret;
    }

    return new SimpleFunctionParameterInfo(ret.getName(), fallback, ret.getMinCount(),
        ret.getMaxCount(),
        ret.getValueConstraints());

  }
}
