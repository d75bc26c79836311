/*
 * Works out the return type of an ODPS Java UDTF or GenericUDF. It instantiates the user class and
 * calls its resolve method with the call's argument types, which TypeUtil converts to and from the
 * SDK's type forms. For UDTFs the TypeInfo form of resolve is tried first, and the OdpsType form
 * is used when that yields null. getClassPath builds the class path for running this resolution
 * from selected JVM class path entries, the code locations of the compiler and SDK classes, and
 * the function's JAR resources.
 */
package com.aliyun.odps.compiler.function.udf.odps.java;

import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.udf.JavaUdfResolveSandbox;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.type.SimpleTupleType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.VariableSizeTupleType;
import com.aliyun.odps.compiler.util.TypeUtil;
import com.aliyun.odps.serde.objectinspector.ObjectInspector;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.udf.OdpsType;
import com.aliyun.odps.udf.UDFException;
import com.aliyun.odps.udf.UDTF;
import com.aliyun.odps.udf.generic.GenericUDF;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class OdpsJavaUdfResolveSandbox extends JavaUdfResolveSandbox {
  protected Type invokeResolve(Class udfClass, FunctionArgumentsInfo argumentsInfo) throws
                                                                                     Exception {
    // Needs an accessible no-argument constructor. UDTF is tested before GenericUDF, so a class
    // that is both is resolved as a UDTF.
    Object object = udfClass.newInstance();
    if (object instanceof UDTF) {
      return resolveOdpsUdtf((UDTF) object, argumentsInfo);
    } else if (object instanceof GenericUDF) {
      return resolveOdpsGenericUdf((GenericUDF) object, argumentsInfo);
    } else {
      throw new IllegalArgumentException(udfClass + " is not a valid udf class");
    }
  }

  /**
   * Each output type becomes one tuple field. If any output maps to a VariableSizeTupleType, that
   * type alone is returned and the fields gathered before it are dropped; for example, STRING
   * followed by a variable-size type yields just the variable-size type.
   */
  protected Type resolveOdpsUdtfWithOdpsType(UDTF udtf, FunctionArgumentsInfo argumentsInfo) throws
                                                                                             UDFException {
    OdpsType[] odpsTypes = new OdpsType[argumentsInfo.getArguments().size()];
    for (int i = 0; i < odpsTypes.length; i++) {
      odpsTypes[i] = TypeUtil.toOdpsUdfType(argumentsInfo.getArguments().get(i).getType());
    }
    OdpsType[] output = udtf.resolve(odpsTypes);
    List<Type> retTypes = new ArrayList<>(output.length);
    for (OdpsType odpsType : output) {
      Type type = TypeUtil.fromOdpsUdfType(odpsType);
      if (type instanceof VariableSizeTupleType) {
        return type;
      }
      retTypes.add(type);
    }
    return new SimpleTupleType(retTypes);
  }

  protected Type resolveOdpsUdtf(UDTF udtf, FunctionArgumentsInfo argumentsInfo) throws UDFException {
    TypeInfo[] typeInfos = new TypeInfo[argumentsInfo.getArguments().size()];
    for (int i = 0; i < typeInfos.length; i++) {
      typeInfos[i] = TypeUtil.toOdpsTypeInfo(argumentsInfo.getArguments().get(i).getType());
    }
    TypeInfo[] output = udtf.resolve(typeInfos);
    // A null result falls back to the OdpsType overload of resolve, which converts the argument
    // types again.
    if (output == null) {
      return resolveOdpsUdtfWithOdpsType(udtf, argumentsInfo);
    }
    List<Type> retTypes = new ArrayList<>(output.length);
    for (TypeInfo odpsType : output) {
      retTypes.add(TypeUtil.fromOdpsType(odpsType));
    }
    return new SimpleTupleType(retTypes);
  }

  private Type resolveOdpsGenericUdf(GenericUDF genericUDF, FunctionArgumentsInfo argumentsInfo) throws
                                                                                                 UDFException {
    ObjectInspector[] objectInspectors = new ObjectInspector[argumentsInfo.getArguments().size()];
    for (int i = 0; i < objectInspectors.length; i++) {
      objectInspectors[i] = TypeUtil.toOdpsObjectInspector(argumentsInfo.getArguments().get(i).getType());
    }
    // The single returned inspector describes the result value and is converted back to a compiler
    // Type.
    ObjectInspector res = genericUDF.resolve(objectInspectors);
    return TypeUtil.fromOdpsObjectInspector(res);
  }

  /**
   * These are substrings matched against each JVM class path entry, and an entry is kept if it
   * contains any of them, so "json" also matches any path containing "gson".
   */
  private static String[] classPaths = new String[] {
    "odps-sdk-commons",
    "odps-commons",
    "odps-sdk-udf",
    "odps-compiler",
    "odps-planner-parser",
    "odps-lot-proto",
    "json",
    "gson",
    "commons-logging",
    "commons-lang",
    "jcabi-aspects",
    "jcabi-log",
    "aspectjrt",
    "hadoop",
    "hive-exec",
    "osqlc",
    "hive-parser",
    "odps-sql"
  };

  protected List<String> getClassPath(List<Resource> resources, Properties settings) throws
                                                                                     Exception {
    List<String> result = new ArrayList<>();
    String systemClassPaths = System.getProperty("java.class.path");
    // The break adds each entry at most once; for example, a path ending in hive-exec.jar matches
    // "hive-exec" and is added in absolute form.
    for (String scp : systemClassPaths.split(File.pathSeparator)) {
      for (String cp : classPaths) {
        if (scp.contains(cp)) {
          result.add(new File(scp).getAbsolutePath());
          break;
        }
      }
    }
    // The compiler's and the SDK's own classes, wherever this build keeps them (jars or folders of
    // other names).
    for (Class<?> own : new Class<?>[] {getClass(), JavaUdfResolveSandbox.class, UDTF.class}) {
      // Locating these classes through their code source finds them even when their path matches
      // none of the names above; the contains check skips locations already added.
      String path = new File(own.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
      if (!result.contains(path)) {
        result.add(path);
      }
    }
    for (Resource res : resources) {
      // 暂时只支持 jar 的类型的资源
      if (res.getType() != Resource.Type.JAR) {
        continue;
      }
      // Resource paths are added as given, without being made absolute and without a duplicate
      // check.
      result.add(res.getLocalPath());
    }
    return result;
  }
}
