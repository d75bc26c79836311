package com.aliyun.odps.compiler.compiler;

import com.aliyun.odps.compiler.ResourceTypeResolver;
import com.aliyun.odps.compiler.Script;
import com.aliyun.odps.compiler.TableTypeResolver;
import com.aliyun.odps.compiler.UdtTypeResolver;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionResolver;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.lot.cbo.monitor.MetricsMonitor;
import com.aliyun.odps.optimizer.OptimizerListener;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * What every pass of a compilation reads: the command and its settings, the logger, the metadata
 * and the resolvers of tables, functions, resources and user-defined types, the type conversion
 * rules, and the listeners of the optimizer.
 */
public interface CompilerContext extends Closeable, FunctionExecutionContext {

  /** Releases what the context opened; a context that opens nothing has nothing to close. */
  @Override
  default void close() throws IOException {
  }

  CompileCommand getCompileCommand();

  /**
   * Settings of the compilation, the ones every pass reads.
   */
  Properties getProperties();

  Logger getLogger();

  Odps getOdps();

  String getDefaultProject();

  TypeConversion getTypeConversion();

  boolean isHiveCompatible();

  boolean usingLegacyTypes();

  boolean usingLegacyDecimal();

  Timestamp getQueryTimestamp();

  TimeZone getProjectTimeZone();

  TableTypeResolver getTableResolver();

  FunctionResolver getFunctionResolver();

  FunctionResolver getBuiltInFunctionResolver();

  ResourceTypeResolver getResourceResolver();

  UdtTypeResolver getUdtResolver();

  /**
   * Finds the syntax tree node that belongs to a parse tree node.
   */
  TreeMapper getTreeMapper();

  List<OptimizerListener> getOptimizerListeners();

  List<MetricsMonitor> getMetricsMonitors();

  /** Sets up what the context builds from itself; a context built whole in its constructor has nothing to do. */
  default void initialize(CompilerContext context) {
  }

  /** The AST of the script being compiled, or null where the context compiles none itself. */
  default Script getAst() {
    // Callers must allow for null; only a context that overrides this gives a script.
    return null;
  }

  /** The older spelling of getUdtResolver. */
  default UdtTypeResolver getUdtResovler() {
    // Overriding getUdtResolver is enough; this spelling follows it.
    return getUdtResolver();
  }
}
