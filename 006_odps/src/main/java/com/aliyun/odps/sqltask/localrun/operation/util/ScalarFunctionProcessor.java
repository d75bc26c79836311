/*
 * Compiles one scalar function from a query plan into a Janino script and runs it against rows.
 * The constructor reads the function name and maps its declared parameter types to Java classes.
 * It then builds a script that calls the built-in arithmetic operators for "mpl" or "plus" and
 * compiles it once, recording success in cooked. evaluate builds an argument array from each row,
 * using referenced columns or constants, and runs the script. Compile failures are logged and make
 * evaluate return null.
 */
package com.aliyun.odps.sqltask.localrun.operation.util;

import alsario.odps.TypesProtos;
import alsario.odps.pot.Expression;

import com.aliyun.odps.sqltask.dependency.localrun.model.Row;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.IScriptEvaluator;
import org.codehaus.janino.ScriptEvaluator;

public class ScalarFunctionProcessor {
  public static Logger logger = ConsoleLogger.createLogger();
  private Expression.ScalarFunction function;
  private String functionName;
  /**
   * Each instance owns its evaluator, which holds the single compiled script used by every
   * evaluate call.
   */
  private IScriptEvaluator scriptEval  = new ScriptEvaluator();
  private Class[] parameterTypes;
  /**
   * True only when codeGen returned 0; evaluate checks it before running the script.
   */
  private boolean cooked;

  /**
   * Plan types not present here make getParameterTypes return null, so the function is never
   * compiled.
   */
  private static Map<TypesProtos.Type, Class> typeClassMap = new HashMap<>();

  static {
    typeClassMap.put(TypesProtos.Type.Integer, Long.class);
    typeClassMap.put(TypesProtos.Type.Double, Double.class);
    typeClassMap.put(TypesProtos.Type.String, String.class);
    typeClassMap.put(TypesProtos.Type.Datetime, Date.class);
    typeClassMap.put(TypesProtos.Type.Bool, Boolean.class);
    typeClassMap.put(TypesProtos.Type.Decimal, BigDecimal.class);
  }

  public ScalarFunctionProcessor(Expression.ScalarFunction function) {
    this.function = function;
    // codeGen returns 0 on success and -1 on any failure it detects.
    cooked = codeGen() == 0;
  }

  private String getFunctionName() {
    return function.getFunction().getName();
  }

  private Class[] getParameterTypes() {
    // For declared parameters (Integer, Double) this yields {Long.class, Double.class}, because
    // Integer maps to Long.
    Class[] ret = new Class[function.getFunction().getParametersList().size()];
    int idx = 0;
    for (TypesProtos.Type param : function.getFunction().getParametersList()) {
      Class paramType = typeClassMap.get(param);
      if (paramType == null) {
        logger.logError("Unknown type for scalar function processor: " + param);
        return null;
      }
      ret[idx++] = paramType;
    }

    return ret;
  }

  private String[] getParameterNames() {
    String[] ret = new String[function.getFunction().getParametersList().size()];
    // For two parameters this gives "param0" and "param1", the names the generated scripts refer
    // to.
    IntStream.range(0, ret.length).forEach(i -> ret[i] =  "param" + i);
    return ret;
  }

  private int codeGen() {
    functionName = getFunctionName();
    parameterTypes = getParameterTypes();
    if (parameterTypes == null) {
      return -1;
    }

    // Parameter names, types and the return type must be set before cook, so the script compiles
    // with these typed locals.
    scriptEval.setParameters(getParameterNames(), parameterTypes);
    scriptEval.setReturnType(Object.class);

    String scriptContent = null;

    // The name is matched case-insensitively, so "MPL" and "Plus" are accepted too.
    if (functionName.equalsIgnoreCase("mpl")) {
      scriptContent = genScriptMpl();
    } else if (functionName.equalsIgnoreCase("plus")) {
      scriptContent = genScriptPlus();
    } else {
      logger.logError("Unsupported function for code-gen in sclar function processor: " + functionName);
      return -1;
    }
    // genScriptPlus returns null for a Decimal first parameter and for unmatched types.
    if (scriptContent == null) {
      return -1;
    }
    try {
      scriptEval.cook(scriptContent);
    } catch (CompileException e) {
      e.printStackTrace();
      return -1;
    }
    return 0;
  }

  private String genScriptMpl() {
    // Only the first parameter's type picks the call form: Long uses an instance call and every
    // other type a static call.
    if (parameterTypes[0].equals(Long.class)) {
      return "return new com.aliyun.odps.compiler.function.builtin.odps.BuiltInArithmeticOperators().MULTIPLY(param0, param1);";
    } else {
      return "return com.aliyun.odps.compiler.function.builtin.odps.BuiltInArithmeticOperators.MULTIPLY(param0, param1);";
    }
  }

  private String genScriptPlus() {
    // The branches are tested in order on the first parameter's class; Long and Double use an
    // instance call.
    if (parameterTypes[0].equals(Long.class)) {
      return "return new com.aliyun.odps.compiler.function.builtin.odps.BuiltInArithmeticOperators().ADD(param0, param1);";
    } else if (parameterTypes[0].equals(Integer.class)) {
      return "return com.aliyun.odps.compiler.function.builtin.odps.BuiltInArithmeticOperators.ADD(param0, param1);";
    } else if (parameterTypes[0].equals(Short.class)) {
      return "return com.aliyun.odps.compiler.function.builtin.odps.BuiltInArithmeticOperators.ADD(param0, param1);";
    } else if (parameterTypes[0].equals(Byte.class)) {
      return "return com.aliyun.odps.compiler.function.builtin.odps.BuiltInArithmeticOperators.ADD(param0, param1);";
    } else if (parameterTypes[0].equals(Double.class)) {
      return "return new com.aliyun.odps.compiler.function.builtin.odps.BuiltInArithmeticOperators().ADD(param0, param1);";
    } else if (parameterTypes[0].equals(Float.class)) {
      return "return com.aliyun.odps.compiler.function.builtin.odps.BuiltInArithmeticOperators.ADD(param0, param1);";
    } else if (parameterTypes[0].equals(BigDecimal.class)) {
      // decimal addition has no script; no error is logged for it
    } else {
      logger.logError("Failed to process plus function: " + function);
    }
    return null;
  }

  /**
   * Returns the script result, or null when the script throws or was not compiled.
   */
  public Object evaluate(Row row) {
    // Without a compiled script there is nothing to run.
    if (!cooked) {
      return null;
    }
    try {
      // The argument array must follow the order given to setParameters, which is the function's
      // parameter order.
      return scriptEval.evaluate(getParameters(row));
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
    return null;
  }

  private Object[] getParameters(Row row) {
    // Sized from the declared types but filled from the argument expressions, in the order those
    // expressions appear.
    Object[] ret = new Object[parameterTypes.length];
    int idx = 0;
    for (Expression.ScalarExpression param : function.getParametersList()) {
      if (param.hasReference()) {
        // The column is looked up by its reference name in the row.
        ret[idx++] = row.get(param.getReference().getName()).getValue();
      } else if (param.hasConstant()) {
        ret[idx++] = LocalRunUtils.getConstantObject(param.getConstant());
      } else {
        logger.logError("Unable to get parameter value for " + param);
        // The index still advances, so later arguments keep their positions.
        ret[idx++] = null;
      }
    }
    return ret;
  }
}
