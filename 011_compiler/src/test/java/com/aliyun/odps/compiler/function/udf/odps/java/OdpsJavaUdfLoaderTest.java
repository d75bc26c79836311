/*
 * Compiles a few function sources at test time, packs their classes into a jar, and checks three
 * things about OdpsJavaUdfLoader: how it types those classes, how it rejects an abstract class or
 * one without evaluate, and that it returns null for a class that is no UDF. FlinkJavaUdfLoader is
 * checked on nested Flink table and aggregate functions. buildJar runs once before all tests and
 * fills the static jar and classLoader fields that load reads. context supplies a minimal
 * execution context, and each loader is initialized with it before loadFunctions is called.
 */
package com.aliyun.odps.compiler.function.udf.odps.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.odps.compiler.OdpsHiveTypeConversion;
import com.aliyun.odps.compiler.function.FunctionArgumentInfo;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleFunctionArgumentInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.UdfResolveException;
import com.aliyun.odps.compiler.function.udf.JavaUdfFunction;
import com.aliyun.odps.compiler.function.udf.flink.java.FlinkJavaUdfLoader;
import com.aliyun.odps.compiler.log.DummyLogger;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.provider.ddl.DdlFunction;
import com.aliyun.odps.compiler.meta.provider.fs.FileSystemResource;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

import org.apache.flink.table.functions.AggregateFunction;
import org.apache.flink.table.functions.TableFunction;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads user functions from a jar built here, as the provider does: the class is found by name in
 * the jar and the loader turns it into typed functions.
 */
public class OdpsJavaUdfLoaderTest {

  /**
   * A class-level rule keeps the folder, and the jar in it, alive from buildJar until every test
   * in the class has run.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static File jar;
  /**
   * Its parent is the test class loader, so the udfs classes come from the jar while UDF and the
   * annotation resolve from the test classpath.
   */
  static URLClassLoader classLoader;

  /**
   * Each pair is a path without extension, used for both the .java file under src and the .class
   * entry in the jar, followed by the source text. Lower and Plain have the same evaluate, but
   * only Lower extends UDF. Len takes and returns Object and declares its SQL types with Resolve.
   * Abstract and NoEval are the two shapes the loader should reject.
   */
  static final String[][] SOURCES = {
      {"udfs/Lower", "package udfs; public class Lower extends com.aliyun.odps.udf.UDF {"
                     + " public String evaluate(String s) { return s == null ? null : s.toLowerCase(); } }"},
      {"udfs/Len", "package udfs; @com.aliyun.odps.udf.annotation.Resolve(\"string->bigint\")"
                   + " public class Len extends com.aliyun.odps.udf.UDF {"
                   + " public Object evaluate(Object s) { return (long) s.toString().length(); } }"},
      {"udfs/Abstract", "package udfs; public abstract class Abstract extends com.aliyun.odps.udf.UDF {"
                        + " public String evaluate(String s) { return s; } }"},
      {"udfs/NoEval", "package udfs; public class NoEval extends com.aliyun.odps.udf.UDF {"
                      + " public String eval(String s) { return s; } }"},
      {"udfs/Plain", "package udfs; public class Plain { public String evaluate(String s) { return s; } }"},
  };

  /**
   * Writes every source under src, compiles them all in one javac run against the test classpath,
   * then copies each class file into udfs.jar under the same relative path.
   */
  @BeforeClass
  public static void buildJar() throws Exception {
    File src = tmp.newFolder("src");
    File classes = tmp.newFolder("classes");
    List<String> args = new ArrayList<>();
    args.add("-d");
    args.add(classes.getPath());
    args.add("-cp");
    args.add(System.getProperty("java.class.path"));
    for (String[] s : SOURCES) {
      File f = new File(src, s[0] + ".java");
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), s[1].getBytes(StandardCharsets.UTF_8));
      args.add(f.getPath());
    }
    // run returns 0 on success. The null streams fall back to System.in, out and err, so compiler
    // errors show in the test output. getSystemJavaCompiler gives null without a JDK.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                                                             args.toArray(new String[0])));
    jar = new File(tmp.getRoot(), "udfs.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      for (String[] s : SOURCES) {
        out.putNextEntry(new JarEntry(s[0] + ".class"));
        // One class file per source is enough: none of these sources declares a nested class.
        out.write(Files.readAllBytes(new File(classes, s[0] + ".class").toPath()));
        out.closeEntry();
      }
    }
    classLoader = new URLClassLoader(new URL[] {jar.toURI().toURL()},
                                     OdpsJavaUdfLoaderTest.class.getClassLoader());
  }

  /**
   * Each call builds a fresh context with public mode on, no Odps metadata, a DummyLogger,
   * non-legacy types, and a query time at the epoch in UTC.
   */
  static FunctionExecutionContext context() {
    final Properties props = new Properties();
    // Signed-function checking needs the service's certificate, which is not shipped.
    props.setProperty("alsario.odps.mode.public", "true");
    final OdpsHiveTypeConversion conversion = new OdpsHiveTypeConversion();
    FunctionExecutionContext ctx = new FunctionExecutionContext() {
      public TypeConversion getTypeConversion() {
        return conversion;
      }

      public Odps getOdps() {
        return null;
      }

      public Properties getProperties() {
        return props;
      }

      public Logger getLogger() {
        return new DummyLogger();
      }

      public boolean isHiveCompatible() {
        return false;
      }

      public boolean usingLegacyTypes() {
        return false;
      }

      public boolean usingLegacyDecimal() {
        return false;
      }

      public Timestamp getQueryTimestamp() {
        return new Timestamp(0);
      }

      public TimeZone getProjectTimeZone() {
        return TimeZone.getTimeZone("UTC");
      }
    };
    // The conversion is initialized with the very context that returns it, so both are ready
    // before any loader sees them.
    conversion.initialize(ctx);
    return ctx;
  }

  /**
   * Loads the class by name through the jar's class loader and hands it to a freshly initialized
   * loader. Along with it goes metadata naming the class and listing the jar as a resource of
   * project p. The tests expect null back for a non-function class and a UdfResolveException for a
   * bad one.
   */
  static List<? extends JavaUdfFunction> load(String className) throws Exception {
    List<Resource> resources =
        Collections.<Resource>singletonList(new FileSystemResource(jar, "p"));
    DdlFunction meta = new DdlFunction("my_udf", "p", "", null, className, resources, false);
    OdpsJavaUdfLoader loader = new OdpsJavaUdfLoader();
    loader.initialize(context());
    return loader.loadFunctions(classLoader.loadClass(className), meta);
  }

  /**
   * Resolves fun against a single argument of argType and appends resolution problems to errors,
   * which the callers check is empty.
   */
  static ResolvedFunctionSignature resolve(JavaUdfFunction fun, Type argType,
                                           List<FunctionResolveException> errors) {
    List<FunctionArgumentInfo> args = new ArrayList<>();
    args.add(new SimpleFunctionArgumentInfo(argType));
    return fun.resolve(new SimpleFunctionArgumentsInfo(args, false, false), errors);
  }

  /**
   * Lower has no Resolve annotation, so its types come from evaluate(String): STRING in, STRING
   * out. invoke runs the real method, turning AbC into abc.
   */
  @Test
  public void udfFromJarIsTypedByItsEvaluateMethodAndRuns() throws Exception {
    List<? extends JavaUdfFunction> funs = load("udfs.Lower");
    assertEquals(1, funs.size());
    OdpsJavaUdf lower = (OdpsJavaUdf) funs.get(0);
    assertEquals(PrimitiveTypes.STRING,
                 lower.getSignature().getParametersInfo().getParameters().get(0).getType());

    List<FunctionResolveException> errors = new ArrayList<>();
    ResolvedFunctionSignature sig = resolve(lower, PrimitiveTypes.STRING, errors);
    assertTrue(errors.toString(), errors.isEmpty());
    assertEquals(PrimitiveTypes.STRING, sig.getReturnType());
    assertEquals("abc", lower.invoke(sig, new Object[] {"AbC"}));
  }

  /**
   * Len's evaluate takes and returns Object, so the types come from its string->bigint annotation:
   * STRING expected for the argument, BIGINT returned.
   */
  @Test
  public void resolveAnnotationGivesTheSqlTypes() throws Exception {
    JavaUdfFunction len = load("udfs.Len").get(0);
    List<FunctionResolveException> errors = new ArrayList<>();
    ResolvedFunctionSignature sig = resolve(len, PrimitiveTypes.STRING, errors);
    assertTrue(errors.toString(), errors.isEmpty());
    assertEquals(PrimitiveTypes.BIGINT, sig.getReturnType());
    assertEquals(PrimitiveTypes.STRING, sig.getExpectedArgumentTypes().get(0));
  }

  /**
   * fail throws an AssertionError, which the catch below does not take, so a load that returns
   * normally fails the test.
   */
  @Test
  public void badUdfClassesAreRejected() throws Exception {
    for (String[] bad : new String[][] {{"udfs.Abstract", "udf.class.abstract"},
                                        {"udfs.NoEval", "function.udf.no.eval.method"}}) {
      try {
        load(bad[0]);
        fail(bad[0]);
      } catch (UdfResolveException e) {
        assertEquals(bad[1], e.getMessageKey());
      }
    }
    // not a function class at all: left to the next loader
    assertNull(load("udfs.Plain"));
  }

  /**
   * A generic layer between TableFunction and Split, so the row type is only found by following
   * the superclass chain through Rows<T>.
   */
  public abstract static class Rows<T> extends TableFunction<T> {
  }

  /**
   * Nested in the test and loaded from the test classpath, not from the jar; eval emits one row
   * per comma-separated part.
   */
  public static class Split extends Rows<String> {
    public void eval(String s) {
      for (String part : s.split(",")) {
        collect(part);
      }
    }
  }

  /**
   * Split's row type is bound two levels up, Split to Rows<String> to TableFunction<T>, and must
   * come out as STRING. The resource list is empty because the class is already on the classpath.
   */
  @Test
  public void flinkTableFunctionRowsTakeTheTypeItsSuperclassesHandOn() {
    FlinkJavaUdfLoader loader = new FlinkJavaUdfLoader();
    loader.initialize(context());
    DdlFunction meta = new DdlFunction("split", "p", "", null, Split.class.getName(),
                                       Collections.<Resource>emptyList(), false);
    List<? extends JavaUdfFunction> funs = loader.loadFunctions(Split.class, meta);
    assertEquals(1, funs.size());
    assertEquals(PrimitiveTypes.STRING, funs.get(0).getSignature().getReturnType().getType());
  }

  /**
   * Both the result and accumulator types are Long; accumulate is empty because only the derived
   * types are checked.
   */
  public static class Total extends AggregateFunction<Long, Long> {
    public Long createAccumulator() {
      return 0L;
    }

    public Long getValue(Long acc) {
      return acc;
    }

    public void accumulate(Long acc, Long v) {
    }
  }

  @Test
  public void flinkAggregateFunctionLoadsWithTheTypesOfItsMethods() {
    FlinkJavaUdfLoader loader = new FlinkJavaUdfLoader();
    loader.initialize(context());
    DdlFunction meta = new DdlFunction("total", "p", "", null, Total.class.getName(),
                                       Collections.<Resource>emptyList(), false);
    List<? extends JavaUdfFunction> funs = loader.loadFunctions(Total.class, meta);
    assertEquals(1, funs.size());
    // The Long that getValue returns maps to BIGINT.
    assertEquals(PrimitiveTypes.BIGINT, funs.get(0).getSignature().getReturnType().getType());
  }
}
