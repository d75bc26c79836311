/*
 * Compiles one table-valued function call into a Janino script and runs it once per input row.
 * generateCode assembles imports, setup statements and a return expression. Built-in functions
 * call a static method on BuiltInLocalRunTableFunction named after the function, while user
 * functions pass a params array, a files list and a main class name to LocalUDTFUtil.udtf.
 * buildCode compiles the stored text with one DataRow parameter named param, and evaluate runs it
 * on a row, so the calls must go generateCode, then buildCode, then evaluate.
 */
package com.aliyun.odps.sqltask.localrun.operation.util;

import alsario.odps.pot.Expression;

import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.IScriptEvaluator;
import org.codehaus.janino.ScriptEvaluator;

public class TableFunctionProcessor
{
  public static Logger logger = ConsoleLogger.createLogger();
  /**
   * The TreeSet keeps import lines sorted and free of duplicates.
   */
  private Set<String> classesToImport = new TreeSet<>();
  /**
   * Filled both by generateCode and by constant handling in codeGenArgument, and emitted in
   * insertion order before the return statement.
   */
  private List<String> initCode = new ArrayList<>();
  private Expression.TableValuedFunction function;
  private DataVariableManager variableManager = new DataVariableManager();
  protected String generatedCode;
  private IScriptEvaluator scriptEval;

  public TableFunctionProcessor(Expression.TableValuedFunction function)
  {
    this.function = function;
  }

  private String getMultiParamArray(List<Expression.Parameter> parameters, String name)
  {

    // For example, two parameters give "Object[] params = new
    // Object[2];params[0]=...;params[1]=...;".
    StringBuffer code = new StringBuffer(
        String.format(
            "Object[] %s = new Object[%s];",
            name,
            parameters.size(
            )
        )
    );
    for (int i = 0; i < parameters.size(); i++) {
      String param = codeGenArgument(parameters.get(i));
      code.append(
          String.format(
              "%s[%s]=%s;",
              name,
              i,
              param
          )
      );
    }
    return code.toString();
  }

  public String generateCode()
  {
    classesToImport.add(DataRow.class.getCanonicalName());
    classesToImport.add("java.util.*");

    StringBuilder funcCode = new StringBuilder();
    // User functions go through LocalUDTFUtil; the three initCode entries declare params, files
    // and main, the variables named in the udtf call below.
    if (!function.getIsBuiltin()) {
      classesToImport.add(LocalUDTFUtil.class.getCanonicalName());
      // initCode is passed to processConstant while this array is built, so any statement it adds
      // comes before the array declaration.
      initCode.add(getMultiParamArray(function.getParametersList(), "params"));
      initCode.add(LocalUDTFUtil.getFiles(function, "files"));
      initCode.add(LocalUDTFUtil.getMainClass(function, "main"));
      funcCode.append(
          String.format(
              "LocalUDTFUtil.udtf(params, files, main,\"%s\")",
              function.getFunction().getProject()
          )
      );
    } else {
      classesToImport.add("com.aliyun.odps.sqltask.localrun.function.BuiltInLocalRunTableFunction");
      funcCode.append("BuiltInLocalRunTableFunction." + getFunctionName() + "(");
      for (int i = 0; i < function.getParametersCount(); i++) {
        Expression.Parameter param = function.getParameters(i);
        String argCode = codeGenArgument(param);
        funcCode.append(argCode);
        // Separates arguments with ", " but adds none after the last one, giving calls such as
        // f(a, b).
        if (i != function.getParametersCount() - 1) {
          funcCode.append(", ");
        }
      }
      funcCode.append(")");
    }

    try (StringWriter codeOutput = new StringWriter();
        PrintWriter out = new PrintWriter(codeOutput)) {
      for (String ipt : classesToImport) {
        out.println("import " + ipt + ";");
      }
      for (String crtObj : initCode) {
        out.println(crtObj);
      }
      // The script ends by returning the function result, which matches the List return type set
      // in buildCode.
      out.println("return " + funcCode.toString() + ";");
      // Closed before reading, so all printed text is in the StringWriter.
      out.close();
      generatedCode = codeOutput.toString();
      return generatedCode;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  public void buildCode()
  {
    scriptEval = new ScriptEvaluator();
    // The script sees the input row as the variable param, the name codeGenArgument uses for
    // column reads.
    scriptEval.setParameters(new String[]{"param"}, new Class[]{DataRow.class});
    scriptEval.setReturnType(List.class);
    // generateCode must have run and succeeded first; otherwise compiling is refused.
    if (generatedCode == null) {
      throw new RuntimeException("Failed to generate code for table function: " + function);
    }
    try {
      scriptEval.cook(generatedCode);
    } catch (CompileException e) {
      logger.logError("Failed to cook code for table function: " + this.function);
      throw new RuntimeException(e);
    }
  }

  private String codeGenArgument(Expression.Parameter parameter)
  {
    if (parameter.hasReference()) {
      String from = parameter.getReference().getFrom();
      String colName = parameter.getReference().getName();
      TypeInfo type = TypeInfoParser.getTypeInfoFromTypeString(LocalRunUtils.generateColumnTypeInfo(parameter.getTypeInfo()));
      String typeStr = LocalRunUtils.getJavaType(type);
      // A column reference becomes a cast read; for example, if the Java type string is Long,
      // column c from t gives "(Long)(param.getData("t", "c"))".
      return String.format("(%s)(param.getData(\"%s\", \"%s\"))", typeStr, from, colName);
    } else if (parameter.hasNull()) {
      return "null";
    } else if (parameter.hasConstant()) {
      // Constants are turned into code by the variable manager, which receives initCode for any
      // declarations it needs.
      return variableManager.processConstant(parameter.getConstant(), initCode);
    }
    // A parameter with no reference, null or constant cannot be compiled.
    throw new IllegalArgumentException("Failed to generate code for parameter: " + parameter);
  }

  private String getFunctionName()
  {
    return this.function.getFunction().getName();
  }

  public List<List<Object>> evaluate(DataRow row)
  {
    try {
      // Requires buildCode to have run first; the row is bound to param.
      return (List<List<Object>>) scriptEval.evaluate(new Object[]{row});
    } catch (InvocationTargetException e) {
      logger.logError("Failed to evaluate row: " + row);
      e.printStackTrace();
      // Only the message of the exception thrown inside the script is kept.
      throw new RuntimeException(e.getTargetException().getMessage());
    }
  }

}
