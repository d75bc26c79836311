package com.aliyun.odps.compiler.compiler;

import com.aliyun.odps.compiler.HiveTypeConversion;
import com.aliyun.odps.compiler.OdpsHiveTypeConversion;
import com.aliyun.odps.compiler.OdpsQlCompiler;
import com.aliyun.odps.compiler.SimpleScratchDir;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsFactory;
import com.aliyun.odps.compiler.meta.QueryContext;
import com.aliyun.odps.compiler.meta.ScratchDir;
import com.aliyun.odps.compiler.parser.OdpsParserListener;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.lot.cbo.monitor.MetricsMonitor;
import com.aliyun.odps.optimizer.OptimizerListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.antlr.v4.runtime.ANTLRErrorListener;

/**
 * What to compile and how: the inputs, the metadata to compile against, the default project, the
 * settings, the output formats and where they go. Setters return the command, so a command is
 * built in one expression.
 */
public class CompileCommand extends Command {

  private List<CompilerInput> inputs = new ArrayList<CompilerInput>();
  private Odps odps;
  private String defaultProject;
  private Properties properties = new Properties();
  /**
   * Null until set, so getMacros may return null.
   */
  private Properties macros;
  private ScratchDir scratchDir;
  private CompilerOutput output;
  private List<String> formats = new ArrayList<String>();
  private List<OptimizerListener> optimizeListeners = new ArrayList<OptimizerListener>();
  private List<MetricsMonitor> metricsMonitors = new ArrayList<MetricsMonitor>();
  /**
   * These two arrays are null until set; the compiler gets them as given, not copied.
   */
  private OdpsParserListener[] additionalAntlrParserListeners;
  private ANTLRErrorListener[] additionalAntlrErrorListeners;
  private TypeConversion typeConversion;
  private QueryContext queryContext;
  private CompilerStatementTraits statementTraits = new CompilerStatementTraits();
  private boolean verificationRequired;
  private boolean stepByStep;
  private boolean parseOnly;
  private boolean stopBeforeCodeGen;
  private boolean submitToServer;
  private boolean compiling2dot0OnlyFeature;
  private boolean apiMode;

  /**
   * A command that compiles within a query of its own, never cancelled.
   */
  public CompileCommand() {
    this(QueryContext.createDefault());
  }

  /**
   * A command that compiles within the given query, which carries its cancel flag and warnings.
   */
  public CompileCommand(QueryContext queryContext) {
    this.queryContext = queryContext;
  }

  /**
   * A copy of other: the same inputs, metadata and settings, with lists and settings of its own.
   */
  public CompileCommand(CompileCommand other) {
    // Inputs, formats and listener lists are copied, so adding to one command leaves the other
    // alone.
    inputs = new ArrayList<CompilerInput>(other.inputs);
    odps = other.odps;
    defaultProject = other.defaultProject;
    // The clone is a separate table, so setProperty on the copy does not reach other's settings.
    properties = (Properties) other.properties.clone();
    // Macros, scratch folder, output, type conversion and the listener arrays are shared objects,
    // not copies.
    macros = other.macros;
    scratchDir = other.scratchDir;
    output = other.output;
    formats = new ArrayList<String>(other.formats);
    optimizeListeners = new ArrayList<OptimizerListener>(other.optimizeListeners);
    metricsMonitors = new ArrayList<MetricsMonitor>(other.metricsMonitors);
    additionalAntlrParserListeners = other.additionalAntlrParserListeners;
    additionalAntlrErrorListeners = other.additionalAntlrErrorListeners;
    typeConversion = other.typeConversion;
    // Same query context, so cancelling other's query cancels a compile of the copy as well.
    queryContext = other.queryContext;
    // Shared traits: compiling the copy writes the traits that other reports too.
    statementTraits = other.statementTraits;
    verificationRequired = other.verificationRequired;
    stepByStep = other.stepByStep;
    parseOnly = other.parseOnly;
    stopBeforeCodeGen = other.stopBeforeCodeGen;
    submitToServer = other.submitToServer;
    compiling2dot0OnlyFeature = other.compiling2dot0OnlyFeature;
    apiMode = other.apiMode;
  }

  /**
   * Compiles the inputs with the SQL compiler and returns its result code (0: success).
   */
  public int run(Logger logger) {
    try {
      // A new compiler per run, so no state carries over between runs of one command.
      return new OdpsQlCompiler().compile(this, logger);
    } catch (IOException e) {
      // run declares no checked exception; read and write failures are rethrown unchecked with the
      // cause kept.
      throw new UncheckedIOException(e);
    }
  }

  public List<CompilerInput> getInputs() {
    return inputs;
  }

  /**
   * The scripts in these files, in order.
   */
  public CompileCommand setInputs(List<String> files) {
    // Replaces, not appends: earlier inputs are dropped, and a list got from getInputs before this
    // no longer belongs to the command.
    this.inputs = new ArrayList<CompilerInput>();
    for (String file : files) {
      inputs.add(new FileCompilerInput(file));
    }
    return this;
  }

  public CompileCommand setInput(CompilerInput input) {
    // A mutable copy, so getInputs().add still works after this.
    this.inputs = new ArrayList<CompilerInput>(Collections.singletonList(input));
    return this;
  }

  public CompileCommand setInput(String name, String text) {
    return setInput(new StringCompilerInput(name, text));
  }

  public Odps getOdps() {
    return odps;
  }

  public CompileCommand setOdps(Odps odps) {
    this.odps = odps;
    return this;
  }

  /**
   * Compiles against the metadata of the named provider (odps_meta_provider) made with settings.
   */
  public CompileCommand setOdps(String provider, Map<String, String> settings) {
    Properties props = new Properties();
    // Properties cannot hold null keys or values, so a null in settings throws
    // NullPointerException here.
    props.putAll(settings);
    // Set after putAll, so the provider argument wins over an odps_meta_provider key in settings.
    props.setProperty("odps_meta_provider", provider);
    return setOdps(OdpsFactory.create(props));
  }

  public String getDefaultProject() {
    return defaultProject;
  }

  public CompileCommand setDefaultProject(String defaultProject) {
    this.defaultProject = defaultProject;
    return this;
  }

  public Properties getProperties() {
    return properties;
  }

  public CompileCommand setProperties(Properties properties) {
    // Null means no settings, keeping getProperty free of null checks; a given object is kept, so
    // later changes by the caller show here.
    this.properties = properties == null ? new Properties() : properties;
    return this;
  }

  public String getProperty(String key) {
    return properties.getProperty(key);
  }

  public String getProperty(String key, String defaultValue) {
    return properties.getProperty(key, defaultValue);
  }

  public CompileCommand setProperty(String key, String value) {
    properties.setProperty(key, value);
    return this;
  }

  public Properties getMacros() {
    return macros;
  }

  public CompileCommand setMacros(Properties macros) {
    this.macros = macros;
    return this;
  }

  /** The scratch folder set, else the JVM's temp folder. */
  public ScratchDir getScratchDir() {
    if (scratchDir == null) {
      // Made once on the first call and kept; setScratchDir afterwards replaces it.
      scratchDir = new SimpleScratchDir(System.getProperty("java.io.tmpdir"));
    }
    return scratchDir;
  }

  public CompileCommand setScratchDir(ScratchDir scratchDir) {
    this.scratchDir = scratchDir;
    return this;
  }

  public CompilerOutput getOutput() {
    return output;
  }

  public CompileCommand setOutput(CompilerOutput output) {
    this.output = output;
    return this;
  }

  /**
   * The live list: formats added through it belong to the command.
   */
  public List<String> getFormats() {
    return formats;
  }

  public CompileCommand addFormat(String format) {
    formats.add(format);
    return this;
  }

  public CompileCommand setFormat(String format) {
    // A mutable list, so addFormat can follow setFormat.
    formats = new ArrayList<String>(Collections.singletonList(format));
    return this;
  }

  public List<OptimizerListener> getOptimizeListeners() {
    return optimizeListeners;
  }

  public CompileCommand addOptimizeListener(OptimizerListener listener) {
    optimizeListeners.add(listener);
    return this;
  }

  public List<MetricsMonitor> getMetricsMonitors() {
    return metricsMonitors;
  }

  public OdpsParserListener[] getAdditionalAntlrParserListeners() {
    return additionalAntlrParserListeners;
  }

  public CompileCommand setAdditionalAntlrParserListeners(OdpsParserListener[] listeners) {
    this.additionalAntlrParserListeners = listeners;
    return this;
  }

  public ANTLRErrorListener[] getAdditionalAntlrErrorListeners() {
    return additionalAntlrErrorListeners;
  }

  public CompileCommand setAdditionalAntlrErrorListeners(ANTLRErrorListener[] listeners) {
    this.additionalAntlrErrorListeners = listeners;
    return this;
  }

  /**
   * The type conversion rules given, or else those of the Hive-compatible or the default mode.
   */
  public TypeConversion getTypeConversion() {
    if (typeConversion == null) {
      // Chosen on the first call and kept: changing odps.sql.hive.compatible afterwards does not
      // change the rules already picked.
      typeConversion = isHiveCompatible() ? new HiveTypeConversion() : new OdpsHiveTypeConversion();
    }
    return typeConversion;
  }

  public CompileCommand setTypeConversion(TypeConversion typeConversion) {
    this.typeConversion = typeConversion;
    return this;
  }

  public QueryContext getQueryContext() {
    return queryContext;
  }

  public CompilerStatementTraits getStatementTraits() {
    return statementTraits;
  }

  public boolean isHiveCompatible() {
    // Only "true", in any case, counts; unset or any other text means off.
    return Boolean.parseBoolean(getProperty("odps.sql.hive.compatible"));
  }

  /**
   * The old type system is used unless the new one is set on, or Hive-compatible mode is.
   */
  public boolean isLegacyTypeSystem() {
    // Neither setting on: legacy. odps2 "true", or Hive-compatible "true": not legacy.
    return !isHiveCompatible() && !Boolean.parseBoolean(getProperty("odps.sql.type.system.odps2"));
  }

  /**
   * An explicit decimal setting decides; without it Hive-compatible mode uses the new decimal.
   */
  public boolean isLegacyDecimal() {
    String decimalOdps2 = getProperty("odps.sql.decimal.odps2");
    // Decimal unset, Hive setting "false": legacy. Decimal unset, Hive setting unset: legacy too,
    // since parseBoolean(null) is false. Decimal "true": new decimal whatever the Hive setting.
    if (decimalOdps2 == null && getProperty("odps.sql.hive.compatible") != null) {
      return !isHiveCompatible();
    }
    return !Boolean.parseBoolean(decimalOdps2);
  }

  public boolean isScriptMode() {
    // Unset mode is not script mode.
    return "script".equalsIgnoreCase(getProperty("odps.sql.submit.mode"));
  }

  public boolean isReportMessageKey() {
    return Boolean.parseBoolean(getProperty("odps.compiler.report.message.key"));
  }

  /**
   * Kept as a property, so the copy constructor and setProperties carry it like any other setting.
   */
  public CompileCommand setReportMessageKey(boolean reportMessageKey) {
    return setProperty("odps.compiler.report.message.key", String.valueOf(reportMessageKey));
  }

  public boolean isVerificationRequired() {
    return verificationRequired;
  }

  public CompileCommand setVerificationRequired(boolean verificationRequired) {
    this.verificationRequired = verificationRequired;
    return this;
  }

  public boolean isStepByStep() {
    return stepByStep;
  }

  public CompileCommand setStepByStep(boolean stepByStep) {
    this.stepByStep = stepByStep;
    return this;
  }

  public boolean isParseOnly() {
    return parseOnly;
  }

  public CompileCommand setParseOnly(boolean parseOnly) {
    this.parseOnly = parseOnly;
    return this;
  }

  public boolean isStopBeforeCodeGen() {
    return stopBeforeCodeGen;
  }

  public CompileCommand setStopBeforeCodeGen(boolean stopBeforeCodeGen) {
    this.stopBeforeCodeGen = stopBeforeCodeGen;
    return this;
  }

  public boolean isSubmitToServer() {
    return submitToServer;
  }

  /**
   * Returns nothing, unlike the other setters, so it cannot sit inside a chain.
   */
  public void setSubmitToServer(boolean submitToServer) {
    this.submitToServer = submitToServer;
  }

  /**
   * Compiling for a caller that reads the syntax tree afterwards, so its tags are kept.
   */
  public boolean isApiMode() {
    return apiMode;
  }

  public CompileCommand setApiMode(boolean apiMode) {
    this.apiMode = apiMode;
    return this;
  }

  /**
   * Compiling inside the studio plug-in, which sets odps.compiler.runmode to Studio.
   */
  public boolean isRunningInStudio() {
    return "Studio".equalsIgnoreCase(getProperty("odps.compiler.runmode"));
  }

  public boolean isLocalRun() {
    // Unset, Local and Studio all count as local; only Service does not.
    return !"Service".equalsIgnoreCase(getProperty("odps.compiler.runmode"));
  }

  /**
   * Sets odps.compiler.runmode to Service for a compile in the service, and, for a local run,
   * keeps a local mode already set (such as Studio).
   */
  public CompileCommand setLocalRun(boolean localRun) {
    // Runmode Studio with setLocalRun(true): unchanged. Runmode Service with setLocalRun(true):
    // becomes Local. Unset with setLocalRun(false): becomes Service.
    if (localRun != isLocalRun()) {
      setProperty("odps.compiler.runmode", localRun ? "Local" : "Service");
    }
    return this;
  }

  public boolean isCompiling2dot0OnlyFeature() {
    return compiling2dot0OnlyFeature;
  }

  /**
   * One way: there is no setter to clear the flag, and copies keep it.
   */
  public CompileCommand setCompiling2dot0OnlyFeature() {
    this.compiling2dot0OnlyFeature = true;
    return this;
  }
}
