/*
 * Resolves the return type of MR-style UDTFs, whose constructor takes the function name, in a
 * separate JVM. invoke forces the legacy hasher version into the settings and hands off to
 * invokeResolveInSubquery. initSandboxCommand builds the java command line whose main class is
 * MainClass. MainClass rebuilds this sandbox from its class name, decodes the arguments, runs the
 * resolve and prints the types on one line after a fixed prefix.
 */
package com.aliyun.odps.compiler.function.udf.odps.java;

import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.TupleType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.VariableSizeTupleType;
import com.aliyun.odps.lot.cbo.hasher.TypeHasher;
import com.aliyun.odps.udf.UDTF;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * 在子进程中解析 MR 类 UDTF 的返回类型, UDTF 通过带函数名的构造函数创建.
 */
public class OdpsJavaUdfResolveSandbox4Mr extends OdpsJavaUdfResolveSandbox {
  /**
   * The value is 1000 × 60 × 5 = 300000 ms, which is five minutes.
   */
  protected long getResolveTimeout() {
    // mr resolve sandbox use long time
    return 1000L * 60L * 5;
  }

  public OdpsJavaUdfResolveSandbox4Mr(String functionName) {
    this.functionName = functionName;
  }

  Type invokeResolve(Class udfClass, FunctionArgumentsInfo argumentsInfo, String functionName)
          throws Exception {
    // Reloads the class by name, then requires a constructor taking a String; a UDTF without one
    // fails with NoSuchMethodException.
    Class clazz = Class.forName(udfClass.getName());
    Constructor constructor = clazz.getDeclaredConstructor(String.class);
    constructor.setAccessible(true);
    // 将函数名传入 UDTF 的构造函数
    Object object = constructor.newInstance(functionName);
    // Checked only when assertions are enabled; otherwise a non-UDTF fails at the cast with
    // ClassCastException.
    assert object instanceof UDTF;
    return super.resolveOdpsUdtf((UDTF) object, argumentsInfo);
  }

  @Override
  public Type invoke(Class udfClass, List<Resource> resources, FunctionArgumentsInfo argumentsInfo,
                     Properties settings) throws Exception {
    // A non-null settings object is changed in place, so the caller also sees the hasher version.
    settings = settings == null ? new Properties() : settings;
    settings.setProperty("odps.sql.hasher.version", TypeHasher.getLegacyVersion());

    return invokeResolveInSubquery(udfClass, resources, argumentsInfo, settings);
  }

  /**
   * Prefix of the result line that MainClass prints ahead of the tab-separated types.
   */
  final static String COMPILER_OUTPUT_START_FLAG =
          "compiler_output_" + "70656e676665692e7761" + "xf6740616c69626162612d696e632e636f6d";

  private String functionName;

  public List<String> initSandboxCommand(Class<?> udfClass, List<Resource> resources, String javaHome, Properties settings) throws Exception {
    List<String> commands = new ArrayList<>();
    if (javaHome == null) {
      javaHome = System.getProperty("java.home");
    }
    commands.add(javaHome + "/bin/java");

    // prepare memory settings
    int memoryLimit = 1024;
    // The value is in megabytes and defaults to 1024. An unparsable value silently keeps 1024, and
    // anything above 12288 throws; for example, "2048" gives -Xmx2048m while "13000" fails.
    String limitStr = settings.getProperty("odps.sql.udf.jvm.memory");
    if (limitStr != null) {
      try {
        memoryLimit = Integer.parseInt(limitStr);
      } catch (NumberFormatException e) {
        // do nothing
      }
      if (memoryLimit > 1024 * 12) {
        throw new RuntimeException("Cannot set a larger memory limit than 12G");
      }
    }
    commands.add("-Xmx" + memoryLimit + "m");

    commands.add("-classpath");
    commands.add(super.buildClassPath(resources, settings));

    // Child arguments follow the main class: the UDF class, this sandbox class and the function
    // name, which MainClass reads as args[0] to args[2].
    commands.add(MainClass.class.getName());
    commands.add(udfClass.getName());
    commands.add(this.getClass().getName());
    commands.add(functionName);
    return commands;
  }

  public static class MainClass {
    public static void main(String[] args) {
      // Expects those three names plus the encoded argument info from args[3] on; with fewer than
      // five arguments it exits with -1.
      if (args.length < 5) {
        System.exit(-1);
      }

      try {
        Class clazz = Class.forName(args[0]);
        Class clazz2 = Class.forName(args[1]);
        Constructor constructor = clazz2.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        // The sandbox class named in args[1] must have a String constructor, and it receives the
        // function name.
        OdpsJavaUdfResolveSandbox4Mr resolver = (OdpsJavaUdfResolveSandbox4Mr) constructor
                .newInstance(args[2]);
        FunctionArgumentsInfo argumentsInfo = resolver.decode(Arrays.copyOfRange(args, 3, args.length));
        Type type = resolver.invokeResolve(clazz, argumentsInfo, args[2]);
        if (type == null) {
          throw new IllegalArgumentException(
              "failed to get return type with the given arguments " + argumentsInfo.toString());
        }
        // 输出信息, 包含UDF的返回类型信息、SimpleTuple类型需要跳过最外层多余的Tuple壳子
        StringBuilder sb = new StringBuilder(COMPILER_OUTPUT_START_FLAG);
        // A struct prints as one type. A tuple prints one tab-separated entry per field, plus a
        // trailing "*" if it is variable-size. Any other type prints as itself.
        if (type instanceof StructType) {
          sb.append("\t").append(type);
        } else if (type instanceof TupleType) {
          for (Type field : ((TupleType) type).getFieldTypes()) {
            sb.append("\t").append(field.toString());
          }
          if (type instanceof VariableSizeTupleType) {
            sb.append("\t").append("*");
          }
        } else {
          sb.append("\t").append(type);
        }
        System.out.println(sb.toString());
      } catch (Throwable e) {
        // Any failure prints its stack trace to stderr and exits with -2, so no result line is
        // printed.
        e.printStackTrace();
        System.err.flush();
        System.exit(-2);
      }
    }
  }
}
