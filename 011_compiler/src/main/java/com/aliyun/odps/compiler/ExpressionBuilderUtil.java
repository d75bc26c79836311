/*
 * Builds the ordered string-to-string property map attached to a resolved function call.
 * getFunctionProperties starts with source-position entries and then branches on the target
 * function. Built-in functions get codegen or Hive-compatible substitution entries and return
 * early. UdtExecutable targets are filled by UdtProperties. Every other target is cast to
 * UdfFunction and gets its language, class path, resource paths, hints, category-specific UDAF or
 * UDF details and the trailing flags. resolveMr2SqlFunction runs last and may overwrite one of
 * those flags.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionHint;
import com.aliyun.odps.compiler.function.JavaExecutableFunctionSignature;
import com.aliyun.odps.compiler.function.JavaMethodFunction;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.UdtExecutable;
import com.aliyun.odps.compiler.function.udf.UdfFunction;
import com.aliyun.odps.compiler.function.udf.flink.java.FlinkUdaf;
import com.aliyun.odps.compiler.function.udf.hive.java.HiveJavaGenericUdaf;
import com.aliyun.odps.compiler.function.udf.odps.java.OdpsJavaEvaluatorUdaf;
import com.aliyun.odps.compiler.function.udf.odps.java.OdpsJavaResolveMethodUdf;
import com.aliyun.odps.compiler.function.udf.odps.java.OdpsJavaUdaf;
import com.aliyun.odps.compiler.function.udf.odps.java.OdpsJavaUdf;
import com.aliyun.odps.compiler.function.udf.odps.java.OdpsJavaUdtf;
import com.aliyun.odps.compiler.function.udf.odps.python.OdpsPythonUdaf;
import com.aliyun.odps.compiler.log.TokenPosition;
import com.aliyun.odps.compiler.meta.FunctionObject;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.JavaClassType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.TupleType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.io.Writable;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.ByteBufferOutput;
import com.google.gson.Gson;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class ExpressionBuilderUtil {
  /**
   * Maps upper-case built-in scalar names to Java class names used in hive-compatible mode;
   * UNIX_TIMESTAMP and TO_UNIX_TIMESTAMP share one class, and the map is only read after the
   * static block fills it.
   */
  private static Map<String, String> HiveJavaUdfFunction = new HashMap<String, String>();
  static {
    HiveJavaUdfFunction.put("RLIKE", "com.aliyun.odps.udf.impl.builtin.compatible.RLIKE");
    HiveJavaUdfFunction.put(
        "REGEXP_EXTRACT", "com.aliyun.odps.udf.impl.builtin.compatible.RegExpExtract");
    HiveJavaUdfFunction.put(
        "REGEXP_REPLACE", "com.aliyun.odps.udf.impl.builtin.compatible.RegExpReplace");
    HiveJavaUdfFunction.put(
        "DATE_FORMAT", "com.aliyun.odps.udf.impl.builtin.compatible.DateFormat");
    HiveJavaUdfFunction.put(
        "FROM_UNIXTIME", "com.aliyun.odps.udf.impl.builtin.compatible.FromUnixTime");
    HiveJavaUdfFunction.put(
        "UNIX_TIMESTAMP", "com.aliyun.odps.udf.impl.builtin.compatible.UnixTimestamp");
    HiveJavaUdfFunction.put(
        "TO_UNIX_TIMESTAMP", "com.aliyun.odps.udf.impl.builtin.compatible.UnixTimestamp");
    HiveJavaUdfFunction.put(
        "PRINTF", "com.aliyun.odps.udf.impl.builtin.compatible.Printf");
  }

  /**
   * Decides whether a name already found in HiveJavaUdfFunction is swapped for its Java class. For
   * example, FROM_UNIXTIME with 1 argument gives false and with 2 gives true, REGEXP_REPLACE with
   * 4 arguments gives false, and every other listed name gives true.
   */
  private static boolean needReplace(String fName, int paramSize) {
    List<String> nameList = Arrays.asList("FROM_UNIXTIME", "UNIX_TIMESTAMP", "TO_UNIX_TIMESTAMP");
    if (nameList.contains(fName) && (paramSize != 2)) {
      return false;
    }
    if (fName.equals("REGEXP_REPLACE") && (paramSize == 4)) {
      return false;
    }
    return true;
  }

  /**
   * Overload that pulls the parse tree info, the call's name and its resolved signature (via
   * TreeExt.sig) out of the FunctionCall.
   */
  static Map<String, String> getFunctionProperties(boolean hiveCompatible, FunctionCall funCall) {
    return getFunctionProperties(
        hiveCompatible,
        funCall.pt,
        funCall.getName().getName().name(),
        TreeExt.sig(funCall));
  }

  static Map<String, String> getFunctionProperties(
      boolean hiveCompatible,
      ParseTreeInfo pt,
      String name,
      ResolvedFunctionSignature sig) {
    // LinkedHashMap keeps the put order; a later put with an existing key replaces the value but
    // keeps the key's original position.
    Map<String, String> props = new LinkedHashMap<String, String>();
    // Add location info to the function properties
    if (pt != null && pt != Token.EOF) {
      TokenPosition pos = pt.pos();
      // Location entries are written only when the position has a path, and then all four keys are
      // added together.
      if (pos.getPath() != null) {
        props.put("token.path", pos.getPath());
        props.put("token.line", Integer.toString(pos.getLine()));
        props.put("token.col", Integer.toString(pos.getCol()));
        props.put("token.pos", Integer.toString(pos.getPos()));
      }
    }

    Function fun = sig.getTarget();
    // Built-ins always return at the end of this branch, so none of the UDF entries further down
    // (resources, hints, trailing flags, the mr2sql check) are added for them.
    if (fun.isBuiltIn()) {
      if (fun.getCategory() == FunctionCategory.TABLE_VALUED) {
        // Add detail info to built in table valued function
        if (fun instanceof SelectTransformColumnSpec.SelectTransformFunction) {
          ((SelectTransformColumnSpec.SelectTransformFunction) fun).appendProperties(props);
        } else {
          // Assumes at least one expected argument; a non-SelectTransform table-valued built-in
          // with no arguments makes get(0) throw.
          Type inputChildType = sig.getExpectedArgumentTypes().get(0);
          if (inputChildType.isUdtType()) {
            StringBuilder detail = new StringBuilder(fun.getName().toUpperCase() + ":");
            StringBuilder generator = new StringBuilder(10);
            // One type argument is read as an array input, otherwise as a map. Example: a function
            // F whose return tuple is (UDT, non-UDT) yields CODEGEN_CLASS "F:ARRAY,UDT,BUILTIN"
            // and UDT_GENERATOR "true|false".
            if (sig.getExpectedArgumentTypes().get(0).getTypeArguments().size() == 1) {
              detail.append("ARRAY");
            } else {
              detail.append("MAP");
            }
            TupleType ret = (TupleType) sig.getReturnType();
            List<Type> fieldTypes = ret.getFieldTypes();
            for (Type fieldType : fieldTypes) {
              if (fieldType.isUdtType()) {
                detail.append(",UDT");
                generator.append("true|");
              } else {
                detail.append(",BUILTIN");
                generator.append("false|");
              }
            }
            // Drops the trailing '|'; a return tuple with no fields would make the length -1 and
            // throw.
            generator.setLength(generator.length() - 1);
            props.put("CODEGEN_CLASS", detail.toString());
            props.put("UDT_GENERATOR", generator.toString());
            props.put("676172722e66656e6740616c69626162612d696e632e636f6d", "JAVA");
            props.put("64656a756e2e786965646a40616c69626162612d696e632e636f6d", "UDT_TABLE_VALUE");
          }
        }

        // set defaults
        props.put("7761796e652e77757740616c69626162612d696e632e636f6d", "false");
        props.put("68616e6665692e686640616c69626162612d696e632e636f6d", "false");
      } else if (fun.getCategory() == FunctionCategory.SCALAR) {
        // add scalar info
        String funName = sig.getTarget().getName().toUpperCase();
        // All three conditions must hold. For example, PRINTF in hive mode gets the Printf class
        // plus entries marking the arguments from position 1 on as ANY varargs.
        if (hiveCompatible
            && HiveJavaUdfFunction.keySet().contains(funName)
            && needReplace(funName, sig.getExpectedArgumentTypes().size())) {
          props.put("676172722e66656e6740616c69626162612d696e632e636f6d", "JAVA");
          props.put("64656a756e2e786965646a40616c69626162612d696e632e636f6d", HiveJavaUdfFunction.get(funName));
          
          if (funName.equals("PRINTF")) {
            props.put("var_arg_type", "ANY");
            props.put("var_arg_pos", "1");
          }
        }
      } else if (fun.getCategory() == FunctionCategory.AGGREGATOR) {
        // add aggregation info
        if (!sig.getExpectedArgumentTypes().isEmpty()
            && sig.getExpectedArgumentTypes().get(0).isUdtType()) {
          // Only aggregators whose first argument is a UDT get these entries; the isEmpty check
          // keeps get(0) from failing on zero-argument aggregators.
          props.put("CODEGEN_CLASS", fun.getName().toUpperCase());
          props.put("UDT_GENERATOR", "true");
          props.put("676172722e66656e6740616c69626162612d696e632e636f6d", "JAVA");
          props.put("UDAF_VERSION", "V2");
          props.put("64656a756e2e786965646a40616c69626162612d696e632e636f6d", "UDT_AGGREGATOR");
        }
      }
      return props;
    } else if (fun instanceof UdtExecutable) {
      // UdtProperties fills props in place, so this branch also skips every UdfFunction step
      // below.
      UdtExecutable.UdtProperties.getUdtProperties(((UdtExecutable) fun), props);
      return props;
    }

    // Any target that is neither built-in nor a UdtExecutable must be a UdfFunction, otherwise
    // this cast throws ClassCastException.
    UdfFunction odpsUdf = (UdfFunction) fun;
    com.aliyun.odps.compiler.meta.Function metaFun = odpsUdf.getMetaFunction();
    props.put("676172722e66656e6740616c69626162612d696e632e636f6d", odpsUdf.getLanguage());

    props.put("64656a756e2e786965646a40616c69626162612d696e632e636f6d", metaFun.getClassPath());

    // add resources
    StringBuilder buf = new StringBuilder();

    String pathSep = null;
    // Reading path.separator can be denied by a security manager, so ":" is used as a fallback.
    try {
      pathSep = System.getProperty("path.separator");
    } catch (AccessControlException ace) {
      pathSep = ":";
    }
    boolean first = true;
    // Only JAR and PY resources are joined, using their local paths. For example, a.jar, a file
    // resource and b.py give "a.jar:b.py" with ':' as separator; with none the value is an empty
    // string.
    for (Resource r : metaFun.getResources()) {
      if (r.getType() != Resource.Type.JAR && r.getType() != Resource.Type.PY) {
        continue;
      }
      if (first) {
        first = false;
      } else {
        buf.append(pathSep);
      }
      buf.append(r.getLocalPath());
    }
    props.put("796f6e6766656e672e6368616940616c69626162612d696e632e636f6d", buf.toString());

    // add hints
    if (odpsUdf.getHints() != null) {
      // Hints are written after the fixed keys, so a hint can override them, and the
      // category-specific puts below can in turn override a hint.
      for (Map.Entry<String, FunctionHint> hint : odpsUdf.getHints().entrySet()) {
        props.put(hint.getKey(), hint.getValue().getValue());
      }
    }

    // add category specific info
    boolean preferWritable = false;
    // preferWritable stays false unless the target is a table-valued OdpsJavaUdtf preferring
    // writables or an OdpsJavaUdf whose eval method returns a Writable; it feeds the flag written
    // near the end.
    if (fun.getCategory() == FunctionCategory.TABLE_VALUED) {
      preferWritable = fun instanceof OdpsJavaUdtf && ((OdpsJavaUdtf) fun).isPreferWritable();
    } else if (fun.getCategory() == FunctionCategory.AGGREGATOR) {
      if (fun instanceof OdpsJavaUdaf) { // UDAF namespace
        OdpsJavaUdaf udaf = (OdpsJavaUdaf) fun;

        props.put("UDAF_VERSION", udaf.getVersion());

        // only generate following properties if it is UDAFEvaluator function
        if (udaf.getVersion().equalsIgnoreCase("V1")) {
          // Every V1 OdpsJavaUdaf is assumed to be an OdpsJavaEvaluatorUdaf; anything else fails
          // this cast.
          OdpsJavaEvaluatorUdaf evalUdaf = (OdpsJavaEvaluatorUdaf) udaf;
          props.put("UDAF_EVALUATOR", evalUdaf.getEvaluatorClass().getName());

          props.put(
              "AGGR_BUFFER_EVALUATOR", String.valueOf(evalUdaf.isAggrBufferEvaluator()));

          Type iterReturnType = evalUdaf.getIterateReturnType();
          props.put(
              "UDAF_ITERATE_RETURN_TYPE",
              iterReturnType == null ? "null" : propertyTypeString(iterReturnType));

          Type mergeReturnType = evalUdaf.getMergeReturnType();
          props.put(
              "UDAF_MERGE_RETURN_TYPE",
              mergeReturnType == null ? "null" : propertyTypeString(evalUdaf.getMergeReturnType()));

          String partialTypeStr;

          Type partialType = evalUdaf.getPartialType();
          // A Java class partial type is written as comma-joined "name type" pairs, with any
          // DecimalType written as plain "decimal". For example, fields a (decimal) and b give "a
          // decimal,b " followed by b's lower-cased type.
          if (partialType instanceof JavaClassType) {
            StructType structType = ((JavaClassType) partialType).getAllFields();
            // buf and first are reused from the resource loop and reset here so resource paths
            // don't leak into this value.
            buf = new StringBuilder();
            first = true;
            for (int i = 0; i < structType.getFieldCount(); i++) {
              if (first) {
                first = false;
              } else {
                buf.append(',');
              }
              buf.append(structType.getFieldName(i)).append(' ');
              Type fieldType = structType.getFieldType(i);
              if (fieldType instanceof DecimalType) {
                buf.append("decimal");
              } else {
                buf.append(propertyTypeString(fieldType));
              }
            }
            partialTypeStr = buf.toString();
            props.put("UDAF_PARTIAL_CLASS", evalUdaf.getPartialClass().getName());
          } else {
            assert partialType.isPrimitive();
            // A primitive partial type becomes a single column named __agg_partial_col.
            partialTypeStr = "__agg_partial_col " + propertyTypeString(partialType);
          }

          props.put("UDAF_PARTIAL_RESULTS", partialTypeStr);
        }
      } else if (fun instanceof OdpsPythonUdaf) {
        props.put("UDAF_VERSION", "V1");
        props.put("UDAF_PARTIAL_RESULTS", "");
      } else if (fun instanceof HiveJavaGenericUdaf || fun instanceof FlinkUdaf) {
        props.put("UDAF_VERSION", "V2");
        props.put("UDAF_PARTIAL_RESULTS", "partial string");
      } else { // UDAF namespace V1
        props.put("UDAF_VERSION", "V1");
        props.put("UDAF_PARTIAL_RESULTS", "partial string");
      }
    } else { // UDF namespace
      if (fun instanceof OdpsJavaResolveMethodUdf) {
        props.put("7275697368656e672e6c727340616c69626162612d696e632e636f6d", "true");
      } else if (fun instanceof OdpsJavaUdf) {
        OdpsJavaUdf javaFun = (OdpsJavaUdf) fun;
        JavaMethodFunction evalFun = javaFun.getEvalFun();
        JavaExecutableFunctionSignature jsig = evalFun.getSignature();
        Class<?>[] paramTypes = evalFun.getJavaParameterTypes();
        boolean[] isWritables = new boolean[paramTypes.length];
        // isWritables has one slot per Java parameter, and for varargs the last slot reflects the
        // array's component type. For example, eval(W a, String... rest) with W a Writable gives
        // [true,false].
        if (!jsig.isVarargs()) {
          int i = 0;
          for (Class<?> paramType : paramTypes) {
            isWritables[i] = Writable.class.isAssignableFrom(paramType);
            ++i;
          }
        } else { // varargs
          int i = 0;
          for (; i < paramTypes.length - 1; ++i) {
            isWritables[i] = Writable.class.isAssignableFrom(paramTypes[i]);
          }
          Class<?> lastType = paramTypes[paramTypes.length - 1];
          // A varargs method's last Java parameter must be an array; with zero parameters the
          // index would be -1.
          assert lastType.isArray();
          isWritables[paramTypes.length - 1] =
              Writable.class.isAssignableFrom(lastType.getComponentType());
        }
        preferWritable = Writable.class.isAssignableFrom(evalFun.getJavaReturnType());

        // Gson writes the boolean array as a JSON array, such as "[true,false]".
        props.put("UDF_WRITABLE_PARAMETERS", new Gson().toJson(isWritables));
        props.put("is_signed", Boolean.toString(javaFun.isSigned()));
      }
    }

    // hive java udf: pass the names of its file resources
    if (fun instanceof com.aliyun.odps.compiler.function.udf.hive.java.HiveJavaUdfFunction) {
      List<String> resources =
          new ArrayList<>();
      com.aliyun.odps.compiler.meta.Function metaFunction =
          ((com.aliyun.odps.compiler.function.udf.hive.java.HiveJavaUdfFunction) fun).getMetaFunction();
      // Only FILE resources are listed, by name rather than local path; the key is omitted when
      // there are none.
      for (Resource resource : metaFunction.getResources()) {
        if (resource.getType() == Resource.Type.FILE) {
          resources.add(resource.getName());
        }
      }
      if (!resources.isEmpty()) {
        props.put("resource_file_list_json", new Gson().toJson(resources));
      }
    }
    // function object
    if (metaFun instanceof FunctionObject) {
      // The buffer starts at 1024 bytes and may grow to 8 MiB; Kryo throws if the serialized
      // object needs more.
      ByteBufferOutput output = new ByteBufferOutput(1024, 8 * 1024 * 1024);
      new Kryo().writeClassAndObject(output, ((FunctionObject) metaFun).getObject());

      // Kryo output includes the class, and Base64 makes it fit in a string property.
      String base64 = Base64.getEncoder().encodeToString(output.toBytes());
      props.put("UDF_FUNCTION_OBJECT", base64);
    }

    // Reset to "false" here so that resolveMr2SqlFunction, called after it, can turn it to "true";
    // swapping the two lines would lose that.
    props.put("7761796e652e77757740616c69626162612d696e632e636f6d", "false");
    props.put("68616e6665692e686640616c69626162612d696e632e636f6d", Boolean.toString(preferWritable));
    resolveMr2SqlFunction(name, props);

    return props;
  }

  /**
   * Case-insensitive match on mr2sql_mapper_ or mr2sql_reducer_ followed by at least 21 digits and
   * anything after. For example, a name with 21 digits after "MR2SQL_Reducer_" matches, and one
   * with 20 digits does not.
   */
  private static Pattern mr2sqlFuncPattern = Pattern.compile("mr2sql_(mapper|reducer)_\\d{21}.*", Pattern.CASE_INSENSITIVE);
  private static void resolveMr2SqlFunction(String funName, Map<String, String> props) {
    if (mr2sqlFuncPattern.matcher(funName).matches()) {
      props.put("7761796e652e77757740616c69626162612d696e632e636f6d", "true");
    } 
  } 
    

  /**
   * VOID is reported as STRING's text; every other type prints as its toString in lower case.
   */
  private static String propertyTypeString(Type type) {
    if (type == PrimitiveTypes.VOID)
      type = PrimitiveTypes.STRING; // void is reported as string
    return type.toString().toLowerCase();
  }
}
