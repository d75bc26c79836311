/*
 * Finds a Java UDF's return type by running it in a separate JVM. invoke builds a java command
 * that starts MainClass with the UDF class name, the concrete sandbox class name and the call's
 * arguments encoded as strings. MainClass instantiates that sandbox class, decodes the arguments,
 * calls invokeResolve and prints one tab-separated line beginning with COMPILER_OUTPUT_START_FLAG.
 * The parent waits up to a timeout, turns a nonzero exit into an exception and parses the flagged
 * line back into a type. initialize must run first, because invoke logs through the logger that
 * initialize sets.
 */
package com.aliyun.odps.compiler.function.udf;

import com.aliyun.odps.compiler.function.FunctionArgumentInfo;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionExecutionContextInsider;
import com.aliyun.odps.compiler.function.SimpleFunctionArgumentInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionArgumentsInfo;
import com.aliyun.odps.compiler.log.FunctionResolveDiag;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.type.SimpleTupleType;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.TupleType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.VariableSizeTupleType;
import com.aliyun.odps.compiler.util.ExternalProcess;
import com.aliyun.odps.compiler.util.TypeUtil;
import com.aliyun.odps.type.TypeInfoParser;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

public abstract class JavaUdfResolveSandbox extends ExternalProcess implements
    FunctionExecutionContextInsider {

  /**
   * This is the default timeout passed to ExternalProcess.exec. Subclasses can override
   * getResolveTimeout, and the setting odps.compiler.udf.resolve.timeout overrides it per call.
   */
  static final long    RESOLVE_TIMEOUT       = 30 * 1000;
  static final boolean RUN_IN_SAME_PROCESS   = false;
  /**
   * Marks the result line in the child's standard output, so any other text the user code prints
   * is skipped during parsing.
   */
  static final String  COMPILER_OUTPUT_START_FLAG  = "compiler_output_70656e676665692e7761xf6740616c69626162612d696e632e636f6d";

  private Logger logger;


  protected long getResolveTimeout() {
    return RESOLVE_TIMEOUT;
  }

  public Type invoke(Class udfClass, List<Resource> resources,
      FunctionArgumentsInfo argumentsInfo, Properties settings)
      throws Exception {
    return invokeResolveInSubquery(udfClass, resources, argumentsInfo,
                                   settings);
  }

  /**
   * Runs inside the child JVM, called from MainClass. It must return the UDF's return type for the
   * decoded arguments; a null return makes the child fail.
   */
  protected abstract Type invokeResolve(Class udfClass,
      FunctionArgumentsInfo argumentsInfo) throws Exception;

  /**
   * buildClassPath joins these entries with the platform path separator to form the child's
   * -classpath.
   */
  protected abstract List<String> getClassPath(List<Resource> resources,
      Properties settings) throws Exception;

  /**
   * A null result, meaning no such resource is on the class path, starts the child without the
   * security manager options.
   */
  protected URL getSandboxPolicy() {
    return JavaUdfResolveSandbox.class.getClassLoader().getResource(
        "util/sandbox_security.policy");
  }

  protected Type invokeResolveInSubquery(Class udfClass,
      List<Resource> resources, FunctionArgumentsInfo argumentsInfo,
      Properties settings) throws Exception {

    // Null settings become an empty Properties, so every later lookup falls back to its default.
    settings = settings == null ? new Properties() : settings;

    // 先看是否配置了覆盖的jre
    String javaHome = settings.getProperty("alsario.odps.jre.home");

    // resolve 的超时时间
    long resolveTimeout = getResolveTimeout();
    try {
      String resolveTimeoutStr = settings == null ? null : settings
          .getProperty("odps.compiler.udf.resolve.timeout");
      // An unparsable timeout value is ignored and the default stays in effect.
      if (resolveTimeoutStr != null) {
        resolveTimeout = Long.parseLong(resolveTimeoutStr);
      }
    } catch (NumberFormatException e) {
      // ignore
    }

    List<String> commands = initSandboxCommand(udfClass, resources, javaHome,
                                               settings);
    // Arguments are appended after the two class names that initSandboxCommand put last. This
    // matches MainClass's order: args[0] is the UDF class, args[1] is the sandbox class, then the
    // encoded values.
    encode(argumentsInfo, commands);

    StringBuilder cmdLog = new StringBuilder(1024);
    ExternalProcess proc = new ExternalProcess();
    proc.exec(commands, null, resolveTimeout,
                  null, cmdLog);
    logger.log(new FunctionResolveDiag("sub process command line:" + cmdLog));

    int ret = proc.getExitValue();
    // Error text falls back from stderr to stdout and then to a fixed message, so the exception
    // always carries some text.
    if (ret != 0) {
      String err = proc.getErrorOutput();
      if ((err == null) || (err.length() == 0)) {
        err = proc.getOutput();
        if ((err == null) || (err.length() == 0)) {
          err = "unknown error";
        }
      }
      throw new RuntimeException("user code error: " + err);
    }

    String res = proc.getOutput();
    logger.log(new FunctionResolveDiag("sub process output:" + res));
    Scanner sc = new Scanner(res);

    List<Type> types = new ArrayList<Type>();

    String udfReturnTypeInfo = null;

    // Blank lines and everything before the first line that starts with the flag are skipped;
    // lines after it are ignored.
    while (sc.hasNext()) {
      String line = sc.nextLine();
      if (line.length() == 0) {
        continue;
      }

      if (line.startsWith(COMPILER_OUTPUT_START_FLAG)) {
        udfReturnTypeInfo = line;
        break;
      }
    }

    assert udfReturnTypeInfo != null;

    // Element 0 is the flag, and each further element is either a type string or "*".
    String[] elems = udfReturnTypeInfo.split("\t");

    assert elems.length >= 2;

    assert elems[0].equals(COMPILER_OUTPUT_START_FLAG);

    for (int i = 1; i < elems.length; i++) {
      // A "*" wraps the previously parsed type in a VariableSizeTupleType. For example, flag,
      // string, bigint, "*" gives [string, variable-size bigint], which becomes a two-field
      // SimpleTupleType.
      if (elems[i].equals("*")) {
        assert !types.isEmpty();
        types.set(types.size() - 1,
            new VariableSizeTupleType(types.get(types.size() - 1)));
      } else {
        types.add(TypeUtil.fromOdpsType(TypeInfoParser
            .getTypeInfoFromTypeString(elems[i])));
      }
    }

    // A single parsed type is returned directly; several are returned as a tuple.
    if (types.size() > 1) {
      return new SimpleTupleType(types);
    }
    return types.get(0);
  }

  /**
   * The layout is the distinct flag, then the star flag, then the toString of each argument type;
   * decode reads the same layout back.
   */
  protected void encode(FunctionArgumentsInfo argumentsInfo,
      List<String> commands) {
    commands.add(String.valueOf(argumentsInfo.isDistinct()));
    commands.add(String.valueOf(argumentsInfo.isStar()));
    for (FunctionArgumentInfo functionArgumentInfo : argumentsInfo
        .getArguments()) {
      commands.add(functionArgumentInfo.getType().toString());
    }
  }

  /**
   * args starts at the distinct flag. For example, ["true", "false", t] gives a distinct, non-star
   * call with one argument of type t. A type string that TypeUtil.fromString cannot map aborts
   * with an exception.
   */
  protected FunctionArgumentsInfo decode(String[] args) {

    boolean isDistinct = Boolean.parseBoolean(args[0]);
    boolean isStar = Boolean.parseBoolean(args[1]);
    List<FunctionArgumentInfo> arguments = new ArrayList<FunctionArgumentInfo>(
        args.length - 2);

    for (int i = 2; i < args.length; i++) {
      Type type = TypeUtil.fromString(args[i]);
      if (type == null) {
        throw new RuntimeException("Type " + args[i]
            + " is not supported in UDF/UDAF/UDTF.");
      }
      arguments.add(new SimpleFunctionArgumentInfo(type));
    }

    return new SimpleFunctionArgumentsInfo(arguments, isDistinct, isStar);
  }

  public List<String> initSandboxCommand(Class<?> udfClass,
      List<Resource> resources, String javaHome, Properties settings)
      throws Exception {
    List<String> commands = new ArrayList<String>();

    // Without an override, the child uses the same Java installation as the current process.
    if (javaHome == null) {
      javaHome = System.getProperty("java.home");
    }
    commands.add(javaHome + "/bin/java");

    // 设置最大jvm内存，默认为1G
    // add odps.sql.udf.jvm.memory property
    int memoryLimit = 1024;
    // The child's heap limit is in megabytes, 1024 by default. An unparsable value keeps 1024, and
    // any parsed value above 12288 is rejected with an exception.
    String limitStr = settings.getProperty("odps.sql.udf.jvm.memory");
    if (limitStr != null) {
      try {
        memoryLimit = Integer.parseInt(limitStr);
      } catch (NumberFormatException e) {
        // ignore
      }
      if(memoryLimit > 12288) {
        throw new RuntimeException("Cannot set a larger memory limit than 12G");
      }
    }
    commands.add("-Xmx" + memoryLimit + "m");

    URL policy = getSandboxPolicy();
    if (policy != null) {
      commands.add("-Djava.security.manager");
      commands.add("-Djava.security.policy=" + policy.toExternalForm());
    }

    commands.add("-classpath");
    commands.add(buildClassPath(resources, settings));
    // MainClass instantiates this sandbox's concrete class by reflection with newInstance, so each
    // subclass needs an accessible no-argument constructor.
    commands.add(MainClass.class.getName());
    commands.add(udfClass.getName());
    commands.add(getClass().getName());

    return commands;
  }

  public String buildClassPath(List<Resource> resources,
      Properties settings) throws Exception {

    StringBuilder classPath = new StringBuilder();
    List<String> paths = getClassPath(resources, settings);
    for (String path : paths) {

      if (classPath.length() > 0) {
        classPath.append(File.pathSeparator);
      }

      classPath.append(path);
    }

    return classPath.toString();
  }

  public static class MainClass {

    public static void main(String[] args) {

      // Four arguments is the minimum: the two class names plus the distinct and star flags.
      if (args.length < 4) {
        System.exit(-1);
      }

      try {
        Class clazz = Class.forName(args[0]);
        JavaUdfResolveSandbox resolver = (JavaUdfResolveSandbox) Class
            .forName(args[1]).newInstance();

        FunctionArgumentsInfo argumentsInfo = resolver
            .decode(Arrays.copyOfRange(args, 2, args.length));
        Type type = resolver.invokeResolve(clazz, argumentsInfo);

        if (type == null) {
          throw new IllegalArgumentException(
              "failed to get return type with the given arguments "
                  + argumentsInfo.toString());
        }

        // StructType is tested before TupleType, so a struct prints as a single element. Other
        // tuples print each field, plus "*" for a variable-size tuple.
        StringBuilder sb = new StringBuilder(COMPILER_OUTPUT_START_FLAG);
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
        // Any failure prints its stack trace to stderr and exits with -2, which the parent then
        // reports as a user code error.
        e.printStackTrace();
        System.err.flush();
        System.exit(-2);
      }
    }
  }

  @Override
  public void initialize(FunctionExecutionContext context) {
    // Only the logger is kept; invoke uses it to log the command line and the child's output.
    this.logger = context.getLogger();
  }
}
