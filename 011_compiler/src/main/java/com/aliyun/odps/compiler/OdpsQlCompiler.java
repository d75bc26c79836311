/*
 * Drives one compilation of SQL scripts. compile(CompileCommand, Logger) checks input sizes, loads
 * the metadata resolvers and parses. It then runs type checking, sub-query checking, data flow
 * analysis, constant folding and optional loop expansion over the shared Script tree. Last, it
 * hands clones of that tree to each requested code generator and its verifier. The same object is
 * the CompilerContext every pass receives in initialize, so the resolvers, type conversion, logger
 * and settings stored during compile are what the passes read. Each phase stops the run with its
 * own positive code once the counting logger holds errors.
 */
package com.aliyun.odps.compiler;

import static com.aliyun.odps.compiler.log.LogLevel.DIAG;
import static com.aliyun.odps.compiler.log.LogLevel.ERROR;
import static com.aliyun.odps.compiler.log.LogLevel.FATAL;
import static com.aliyun.odps.compiler.log.LogLevel.INFO;
import static com.aliyun.odps.compiler.log.LogLevel.WARNING;

import com.aliyun.odps.compiler.compiler.CodeGenerator;
import com.aliyun.odps.compiler.compiler.CodeOutput;
import com.aliyun.odps.compiler.compiler.CodeVerifier;
import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.compiler.CompilerInput;
import com.aliyun.odps.compiler.compiler.OdpsParserRuleContextTreeMapper;
import com.aliyun.odps.compiler.compiler.TreeMapper;
import com.aliyun.odps.compiler.function.FunctionResolver;
import com.aliyun.odps.compiler.log.CompilerLogItem;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.log.PerformanceCounter;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.ScratchDir;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.lot.cbo.monitor.MetricsMonitor;
import com.aliyun.odps.optimizer.OptimizerListener;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

public class OdpsQlCompiler implements com.aliyun.odps.compiler.compiler.Compiler, CompilerContext {
  /**
   * Default cap on each input's getSize(), 3 * 1024 * 1024 = 3145728, used when
   * odps.sql.size.limit is absent or not a number.
   */
  static final long SQL_SIZE_LIMIT_DEFAULT = 3 * 1024 * 1024;

  /**
   * Wraps the caller's logger so the phase checks can count logged items by level; a new one is
   * set on every compile call.
   */
  CounterLogger logger;
  CompileCommand args;
  TableTypeResolver tableResolver;
  ResourceTypeResolver resourceResolver;
  UdtTypeResolver udtTypeResolver;
  OdpsFunctionResolver odpsFunctionResolver;
  FunctionResolver functionResolver;
  TypeConversion typeConversion;
  String defaultProject;
  Script script;
  TreeMapper treeMapper;
  /**
   * Keyed by each generator's getFormat(); a later generator with the same format replaces the
   * earlier one, while the key keeps its first position in iteration order.
   */
  Map<String, CodeGenerator> codeGenerators = new LinkedHashMap<String, CodeGenerator>();
  Map<String, CodeVerifier> codeVerifiers;
  List<OptimizerListener> optimizerListeners;
  List<MetricsMonitor> metricsMonitors;
  /**
   * The timestamp and time zone are filled lazily on first request and are not cleared by compile,
   * so they hold for the life of this object.
   */
  Timestamp queryTimestamp;
  TimeZone timeZone;

  /**
   * Registers OdpsSqlCodeGen first, then the DataJobCodeGen generators; verifiers are keyed by
   * their input format, which codeGeneration matches against each output format.
   */
  public OdpsQlCompiler() {
    CodeGenerator codeGenerator = new OdpsSqlCodeGen();
    codeGenerators.put(codeGenerator.getFormat(), codeGenerator);

    for (CodeGenerator cg : DataJobCodeGen.getGenerators()) {
      codeGenerators.put(cg.getFormat(), cg);
    }

    codeVerifiers = new LinkedHashMap<String, CodeVerifier>();
    CodeVerifier verifier = new SqlCodeVerifier();
    codeVerifiers.put(verifier.getInputFormat(), verifier);

    for (CodeVerifier cv : LotCodeVerifier.getVerifiers()) {
      codeVerifiers.put(cv.getInputFormat(), cv);
    }
  }

  @Override
  public CompilerContext getContext() {
    return this;
  }

  @Override
  public int compile(CompileCommand args, Logger logger) throws IOException {
    this.logger = new CounterLogger(logger);
    this.args = args;

    optimizerListeners = args.getOptimizeListeners();
    metricsMonitors = args.getMetricsMonitors();

    // Non-legacy decimal, a non-legacy type system or script mode, any one of them, marks the
    // command as using 2.0-only features before any phase runs.
    if (!args.isLegacyDecimal() || !args.isLegacyTypeSystem() || args.isScriptMode()) {
      args.setCompiling2dot0OnlyFeature();
    }

    int compilerResultCode = 0;

    // Names the latency counter after how the run ended; it is reassigned before each early return
    // so the finally block logs the matching one.
    String perfCounterName = "compiler";
    PerformanceCounter watch = new PerformanceCounter(logger);
    watch.start();
    try {
      // A positive code from the phase pipeline is returned as is; compile() never returns a
      // negative value.
      if ((compilerResultCode = compile()) > 0) {
        perfCounterName = "compiler_parse_error";
        return compilerResultCode;
      }

      if (args.isParseOnly()) {
        perfCounterName = "compiler_parse_only";
        return 0;
      }

      if (args.isStopBeforeCodeGen()) {
        perfCounterName = "compiler_ignore_codegen";
        info("ignore.codegen");
        return 0;
      }

      perfCounterName = "compiler_parse_success";
      if ((compilerResultCode = codeGeneration()) > 0) {
        return compilerResultCode;
      }
    } catch (Throwable th) {
      // -100 marks an exception so the finally block logs build.failed with it; the throwable
      // still propagates to the caller.
      compilerResultCode = -100;
      throw th;
    } finally {
      // Resolvers are closed only if they were created: the size-limit exit happens before
      // loadResolver, and the UDT resolver exists only if some pass asked for it.
      if (odpsFunctionResolver != null) {
        odpsFunctionResolver.close();
      }
      if (udtTypeResolver != null) {
        udtTypeResolver.close();
      }

      watch.logLatency(perfCounterName);
      // An early return of 0 for parse-only or stop-before-codegen also counts as success here.
      if (compilerResultCode == 0) {
        info("build.success");
      } else {
        info("build.failed", compilerResultCode);
      }
    }

    return compilerResultCode;
  }

  /**
   * Returns 0 on success or the code of the first failing step: 9 for an oversized input, 1 for
   * parse errors, 2 for type or sub-query errors, 3 for data flow errors or warnings treated as
   * errors, 4 for constant folding, 7 for loop expansion and 8 for folding after it. The counts
   * cover everything logged so far, including errors from helpers such as getProjectTimeZone.
   */
  int compile() throws IOException {
    long sqlSizeLimit = getSqlSizeLimit();
    for (CompilerInput input : args.getInputs()) {
      // The comparison is strict: with the default limit an input of size 3145728 passes and
      // 3145729 fails.
      if (input.getSize() > sqlSizeLimit) {
        fatal("sql.exceeds.size.limit",
            input.getName(), input.getSize(), sqlSizeLimit);
        return 9;
      }
    }

    typeConversion = args.getTypeConversion();
    typeConversion.initialize(this);

    // Need "from" information
    loadResolver();

    // The grammar parsing with ANTLR
    diag("parse");

    AntlrScriptParser parser = new AntlrScriptParser();
    parser.initialize(this);
    script = parser.parse(args.getInputs());
    treeMapper = new OdpsParserRuleContextTreeMapper();
    treeMapper.initialize(this);
    // Syntax errors (logged at ERROR) stop the compiler here, so no pass runs on a broken tree.
    if (logger.getItemCount(FATAL) > 0 || logger.getItemCount(ERROR) > 0) {
      return 1;
    }

    // Returning here lets the caller log the parse-only counter without running any pass on the
    // tree.
    if (args.isParseOnly()) {
      return 0;
    }

    // Traits are read from the freshly parsed tree and decide below whether loop expansion runs.
    ScriptTraits traits = ScriptTraits.getScriptTraits(script);

    // The type checking
    diag("type.checking");
    // type check phase-1 : visit expression tree to 'assign' type of fields
    TypeChecker typeChecker = new TypeChecker();
    typeChecker.initialize(this);
    typeChecker.check(script);
    if (logger.getItemCount(ERROR) > 0) {
      return 2;
    }

    // type check phase-2 : with type, visit statement tree to check correctness of sub-query
    SubQueryChecker subQueryChecker = new SubQueryChecker(typeChecker);
    subQueryChecker.check(script);
    if (logger.getItemCount(ERROR) > 0) {
      return 2;
    }
    // The data flow analysis
    DataFlow flow = new DataFlow();
    flow.initialize(this);
    flow.analyze(script);
    if (logger.getItemCount(ERROR) > 0) {
      return 3;
    }
    // Only the property value true, in any letter case, turns warnings into a stop; warnings from
    // every phase so far are counted.
    if (logger.getItemCount(WARNING) > 0 &&
        "true".equalsIgnoreCase(getCompileCommand().getProperty("odps.compiler.warning.as.error"))) {
      return 3;
    }

    // The constant folding
    diag("constant.folding");
    ConstantFolding constantFolding = new ConstantFolding();
    constantFolding.initialize(this);
    constantFolding.fold(script);
    if (logger.getItemCount(ERROR) > 0) {
      return 4;
    }

    // Loop expansion runs only when the traits report a loop, and is followed by a second full
    // folding pass with a fresh ConstantFolding.
    if (traits.hasLoop) {
      // The loop expansion
      diag("loop.expansion");
      LoopExpansion loopExpansion = new LoopExpansion();
      loopExpansion.expand(script);
      if (logger.getItemCount(ERROR) > 0) {
        return 7;
      }

      // The constant folding in loops
      diag("constant.folding.loop");
      ConstantFolding loopConstantFolding = new ConstantFolding();
      loopConstantFolding.initialize(this);
      loopConstantFolding.fold(script);
      if (logger.getItemCount(ERROR) > 0) {
        return 8;
      }
    }

    return 0;
  }

  /**
   * Reads odps.sql.size.limit; a missing or unparsable value such as abc falls back to 3145728,
   * and any parsed long, including zero or a negative number, is used as given.
   */
  long getSqlSizeLimit() {
    long maxSize;
    String maxSizeProp = args.getProperty("odps.sql.size.limit");

    if (maxSizeProp == null) {
      maxSize = SQL_SIZE_LIMIT_DEFAULT;
    } else {
      try {
        maxSize = Long.parseLong(maxSizeProp);
      } catch (NumberFormatException nfe) {
        maxSize = SQL_SIZE_LIMIT_DEFAULT;
      }
    }

    return maxSize;
  }

  /**
   * Keeps the requested formats that have a registered generator, in request order; if none remain
   * it returns the single format pot. For example, with requested formats a and b where only b is
   * registered, the result is [b].
   */
  Collection<String> getFormats() {
    Collection<String> rawFormats = args.getFormats();
    Collection<String> finalFormats = new ArrayList<String>(rawFormats.size());
    for (String format : rawFormats) {
      if(!codeGenerators.keySet().contains(format)) {
        continue;
      }
      finalFormats.add(format);
    }
    if (finalFormats.isEmpty()) {
      finalFormats.add("pot");
    }
    return finalFormats;
  }

  int codeGeneration() throws IOException {
    info("generating.code");
    // Works on a clone so the fixups below leave the tree returned by getAst unchanged.
    Script sc = TreeExt.clone(script);

    // The duplicate name fixup
    DupNameFixup.fixup(this, sc);

    // Flatten Script
    Flat.flat(sc.getProgram());

    // shortcut optimize
    Shortcut.optimize(sc.getProgram(), getContext());

    // transform assignment to insert into xx select yy FROM DUAL
    AssignmentToSelect.transform(sc.getProgram());
    // generate the output code

    Collection<String> formats = getFormats();
    boolean needVerify = args.isVerificationRequired();
    for (String format : formats) {
      CodeGenerator codeGenerator = codeGenerators.get(format);
      assert(codeGenerator != null);
      codeGenerator.initialize(this);
      // Each generator receives its own clone, so changes one generator makes to its tree do not
      // reach the next.
      CodeOutput output = codeGenerator.generate(TreeExt.clone(sc));
      // a failed generation logs FATAL (e.g. pot.gen.failed), which the logger counts apart
      if (logger.getItemCount(ERROR) > 0 || logger.getItemCount(FATAL) > 0) {
        return 10;
      }
      // A null output is skipped without being stored or verified.
      if (null == output) {
        continue;
      }
      args.getOutput().addOutput(format, output);
      if (needVerify) {
        // Verifiers are matched by the same format string; a format with no verifier is stored
        // unverified.
        CodeVerifier codeVerifier = codeVerifiers.get(format);
        if (codeVerifier != null) {
          codeVerifier.initialize(this);
          if (!codeVerifier.verify(
              format, args.getOutput().getCodeOutput(format), args.getOutput())) {
            // Outputs already added, this one included, stay in args.getOutput() when verification
            // fails.
            return 100;
          }
        }
      }
    }

    return 0;
  }

  /**
   * Must run before parsing, since it fixes defaultProject and builds the function, table and
   * resource resolvers the later passes read. A default project given on the command is pushed
   * into Odps; otherwise the one Odps already holds is used.
   */
  void loadResolver() throws IOException {
    Odps odps = args.getOdps();
    defaultProject = args.getDefaultProject();
    if (defaultProject != null) {
      odps.setDefaultProject(defaultProject);
    } else {
      defaultProject = odps.getDefaultProject();
    }

    ScratchDir scratchDir = args.getScratchDir();
    if (scratchDir == null) {
      // Without a scratch dir from the command, the JVM's java.io.tmpdir directory is given to the
      // function resolver.
      scratchDir = new SimpleScratchDir(System.getProperty("java.io.tmpdir"));
    }

    odpsFunctionResolver = new OdpsFunctionResolver(odps, scratchDir.getScratchDir());
    functionResolver = new CompilerFunctionResolver(odpsFunctionResolver);
    functionResolver.initialize(this);

    tableResolver = new CompilerTableTypeResolver(new OdpsTableTypeResolver(odps));
    tableResolver.initialize(this);

    resourceResolver = new OdpsResourceTypeResolver(odps);
    resourceResolver.initialize(this);
  }

  void info(String key, Object... params) {
    log(INFO, key, params);
  }

  void diag(String key, Object... params) {
    log(DIAG, key, params);
  }

  void error(String key, Object... params) {
    log(ERROR, key, params);
  }

  void fatal(String key, Object... params) {
    log(FATAL, key, params);
  }

  /**
   * Every compiler message goes through the counting logger with source Compiler, so error() and
   * fatal() raise the counts that the phase checks read.
   */
  void log(LogLevel level, String key, Object... params) {
    logger.log(new CompilerLogItem(level, null, "Compiler", key ,params));
  }

  @Override
  public TypeConversion getTypeConversion() {
    return typeConversion;
  }

  @Override
  public Odps getOdps() {
    return getCompileCommand().getOdps();
  }

  @Override
  public Properties getProperties() {
    return getCompileCommand().getProperties();
  }

  @Override
  public Logger getLogger() {
    return logger;
  }

  @Override
  public boolean isHiveCompatible() {
    return getCompileCommand().isHiveCompatible();
  }

  @Override
  public boolean usingLegacyTypes() {
    return getCompileCommand().isLegacyTypeSystem();
  }

  @Override
  public boolean usingLegacyDecimal() {
    return getCompileCommand().isLegacyDecimal();
  }

  @Override
  public Timestamp getQueryTimestamp() {
    // Fixed at the first request so every pass in a compilation sees the same query time.
    if (queryTimestamp == null) {
      queryTimestamp = new Timestamp(System.currentTimeMillis());
    }
    return queryTimestamp;
  }

  @Override
  public TimeZone getProjectTimeZone() {
    // A missing or invalid odps.sql.timezone logs an ERROR through the counting logger, which
    // makes the next error check in compile fail, and falls back to Asia/Shanghai; the result is
    // cached, so the error is logged once per object.
    if (timeZone == null) {
      String timeZoneName = getCompileCommand().getProperties().getProperty("odps.sql.timezone");
      if (timeZoneName != null) {
        try {
          // ZoneId.of throws DateTimeException for malformed or unknown ids, which leaves timeZone
          // null and leads to the fallback below.
          timeZone = TimeZone.getTimeZone(ZoneId.of(timeZoneName));
        } catch (DateTimeException ignore) {
        }
      }

      if (timeZone == null) {
        error("invalid.setting", "odps.sql.timezone", timeZoneName == null ? "" : timeZoneName);
        timeZone = TimeZone.getTimeZone("Asia/Shanghai");
      }
    }

    return timeZone;
  }

  @Override
  public CompileCommand getCompileCommand() {
    return args;
  }

  @Override
  public TableTypeResolver getTableResolver() {
    return tableResolver;
  }

  @Override
  public FunctionResolver getFunctionResolver() {
    return functionResolver;
  }

  @Override
  public FunctionResolver getBuiltInFunctionResolver() {
    // odpsFunctionResolver is null until loadResolver runs, so this works only after compile has
    // reached that step.
    return odpsFunctionResolver.getBuiltInFunctionResolver();
  }

  @Override
  public ResourceTypeResolver getResourceResolver() {
    return resourceResolver;
  }

  @Override
  public UdtTypeResolver getUdtResolver() {
    // Created on first request; compile's finally block closes it only if it exists.
    if (udtTypeResolver == null) {
      udtTypeResolver = new OdpsUdtTypeResolver();
      udtTypeResolver.initialize(this);
    }

    return udtTypeResolver;
  }

  public Script getAst() {
    return script;
  }

  @Override
  public String getDefaultProject() {
    return defaultProject;
  }

  @Override
  public TreeMapper getTreeMapper() {
    return treeMapper;
  }

  @Override
  public List<OptimizerListener> getOptimizerListeners() {
    return optimizerListeners;
  }

  @Override
  public List<MetricsMonitor> getMetricsMonitors() {
    return metricsMonitors;
  }

  @Override
  public void close() throws IOException {
  }
}
