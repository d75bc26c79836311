/*
 * Builds a small UDTF at run time and checks that the sandbox resolves its output types in a child
 * JVM. The source is written to a temporary folder, compiled by the JDK's system compiler against
 * the test class path and packed into a jar. The class is loaded through a URLClassLoader and
 * passed, with the jar as a resource, to a UdtfSandbox. The test then checks the resolved tuple
 * and the launch command the sandbox logged.
 */
package com.aliyun.odps.compiler.function.udf;

import com.aliyun.odps.compiler.function.FunctionArgumentInfo;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionArgumentInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.TestContext;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.provider.fs.FileSystemResource;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.SimpleTupleType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.util.TypeUtil;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.udf.UDTF;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The return type of a UDTF in a user's jar is resolved in a child JVM.
 */
public class JavaUdfResolveSandboxTest {

  /**
   * TemporaryFolder makes a fresh folder for each test and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A sandbox of the kind the compiler front end registers: the child runs with the compiler's
   * class path plus the function's resources, and asks the UDTF for its output types.
   */
  public static class UdtfSandbox extends JavaUdfResolveSandbox {
    /**
     * Argument types are converted to the SDK's TypeInfo, and the UDTF is built with its
     * no-argument constructor. Each type its resolve returns comes back as a compiler type in one
     * tuple: one BIGINT argument gives (STRING, BIGINT).
     */
    @Override
    protected Type invokeResolve(Class udfClass, FunctionArgumentsInfo argumentsInfo)
        throws Exception {
      List<FunctionArgumentInfo> args = argumentsInfo.getArguments();
      TypeInfo[] in = new TypeInfo[args.size()];
      for (int i = 0; i < in.length; i++) {
        in[i] = TypeUtil.toOdpsTypeInfo(args.get(i).getType());
      }
      List<Type> out = new ArrayList<>();
      for (TypeInfo t : ((UDTF) udfClass.getDeclaredConstructor().newInstance()).resolve(in)) {
        out.add(TypeUtil.fromOdpsType(t));
      }
      return new SimpleTupleType(out);
    }

    /**
     * This JVM's own class path comes first, then each resource's local file, so both the SDK base
     * class and the user's jar are reachable.
     */
    @Override
    protected List<String> getClassPath(List<Resource> resources, Properties settings) {
      List<String> cp = new ArrayList<>(Arrays.asList(
          System.getProperty("java.class.path").split(File.pathSeparator)));
      for (Resource r : resources) {
        cp.add(r.getLocalPath());
      }
      return cp;
    }
  }

  File buildUdfJar() throws Exception {
    File src = new File(tmp.getRoot(), "src/demo/PairUdtf.java");
    src.getParentFile().mkdirs();
    // resolve echoes its first input as the second output, so it needs at least one argument.
    Files.write(src.toPath(), ("package demo;\n"
        + "import com.aliyun.odps.type.TypeInfo;\n"
        + "import com.aliyun.odps.type.TypeInfoFactory;\n"
        + "public class PairUdtf extends com.aliyun.odps.udf.UDTF {\n"
        + "  public void process(Object[] args) {}\n"
        + "  public TypeInfo[] resolve(TypeInfo[] in) {\n"
        + "    return new TypeInfo[]{TypeInfoFactory.STRING, in[0]};\n"
        + "  }\n"
        + "}\n").getBytes(StandardCharsets.UTF_8));
    File classes = tmp.newFolder("classes");
    // The class path lets the UDTF base class compile. This needs a JDK, because
    // getSystemJavaCompiler returns null on a runtime without a compiler.
    int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
        "-classpath", System.getProperty("java.class.path"), src.getPath());
    assertEquals(0, rc);
    File jar = new File(tmp.getRoot(), "pair_udtf.jar");
    // Only the one class goes in; it is loaded by name, so no manifest is needed.
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new JarEntry("demo/PairUdtf.class"));
      out.write(Files.readAllBytes(new File(classes, "demo/PairUdtf.class").toPath()));
      out.closeEntry();
    }
    return jar;
  }

  @Test
  public void childJvmReturnsTheUdfSignature() throws Exception {
    File jar = buildUdfJar();
    // The test's loader is the parent, so the SDK classes the UDTF extends come from the test
    // class path.
    Class<?> udtf = new URLClassLoader(new URL[]{jar.toURI().toURL()},
                                       getClass().getClassLoader()).loadClass("demo.PairUdtf");
    TestContext ctx = new TestContext();
    UdtfSandbox sandbox = new UdtfSandbox();
    sandbox.initialize(ctx);
    FunctionArgumentsInfo args = new SimpleFunctionArgumentsInfo(
        Collections.singletonList(new SimpleFunctionArgumentInfo(PrimitiveTypes.BIGINT)),
        false, false);
    Properties settings = new Properties();
    // The 256 here shows up as -Xmx256m in the command asserted below.
    settings.setProperty("odps.sql.udf.jvm.memory", "256");

    Type type = sandbox.invoke(udtf, Collections.singletonList(new FileSystemResource(jar, "demo")),
                               args, settings);

    assertEquals(new SimpleTupleType(Arrays.asList(PrimitiveTypes.STRING, PrimitiveTypes.BIGINT)),
                 type);
    // The first logged item's message key carries the child's command line.
    String cmd = ctx.logged.get(0).getMessageKey();
    assertTrue(cmd, cmd.contains("-Xmx256m") && cmd.contains("-Djava.security.policy="));
  }
}
