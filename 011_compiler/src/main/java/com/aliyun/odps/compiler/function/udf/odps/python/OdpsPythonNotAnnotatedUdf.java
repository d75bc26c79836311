package com.aliyun.odps.compiler.function.udf.odps.python;

import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.SimpleFunctionParameterInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionSignature;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.type.PrimitiveTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * A Python function without a resolve annotation: its signature is read from its eval method, one
 * parameter of any type per argument (those with a default value may be left out, a *args
 * parameter takes any number more), returning a value of any type.
 */
public class OdpsPythonNotAnnotatedUdf extends OdpsPythonUdfFunction {

  private final FunctionCategory category;

  private OdpsPythonNotAnnotatedUdf(Function metaFunction, FunctionSignature sig,
                                    FunctionCategory category) {
    super(metaFunction, sig);
    this.category = category;
  }

  /**
   * args are the eval method's argument names, comma separated; varargs the name of its *args
   * parameter (empty or None when it has none); defaults how many of the last arguments have a
   * default value.
   */
  static OdpsPythonNotAnnotatedUdf parse(Function metaFunction, String name, String udfType,
                                         String args, String varargs, String defaults) {
    List<String> names = new ArrayList<>();
    // Blank names are dropped, so an empty args string gives no parameters and a trailing comma is
    // harmless.
    for (String arg : args.split(",")) {
      if (!arg.trim().isEmpty()) {
        names.add(arg.trim());
      }
    }
    // A null or blank count means no defaults; non-numeric text throws NumberFormatException.
    int defaultCount = defaults == null || defaults.trim().isEmpty() ? 0
                                                                     : Integer.parseInt(defaults.trim());
    // A negative count, or more defaults than names, cannot describe the eval method.
    if (defaultCount < 0 || defaultCount > names.size()) {
      throw new IllegalArgumentException("bad default argument count " + defaults);
    }
    List<FunctionParameterInfo> params = new ArrayList<>();
    for (int i = 0; i < names.size(); i++) {
      // Only the last defaultCount names are optional. For example, args "a, b, c" with defaults
      // "1" make a and b required (min 1) and c optional (min 0).
      int min = i < names.size() - defaultCount ? 1 : 0;
      params.add(new SimpleFunctionParameterInfo(names.get(i), PrimitiveTypes.ANY, min, 1));
    }
    // The text None stands for no *args, the same as an empty name.
    if (varargs != null && !varargs.trim().isEmpty() && !"None".equals(varargs.trim())) {
      // Takes zero up to Integer.MAX_VALUE more arguments after the named ones.
      params.add(new SimpleFunctionParameterInfo(varargs.trim(), PrimitiveTypes.ANY, 0,
                                                 Integer.MAX_VALUE));
    }
    // Any other udfType, null or unknown included, gives a scalar function.
    FunctionCategory category = "UDTF".equals(udfType) ? FunctionCategory.TABLE_VALUED
                                                       : FunctionCategory.SCALAR;
    return new OdpsPythonNotAnnotatedUdf(metaFunction, new SimpleFunctionSignature(
        name, params, new SimpleFunctionParameterInfo("_ret_", PrimitiveTypes.ANY)), category);
  }

  @Override
  public FunctionCategory getCategory() {
    return category;
  }
}
