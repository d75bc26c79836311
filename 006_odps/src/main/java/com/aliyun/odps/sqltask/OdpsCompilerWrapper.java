/*
 * Compiles SQL text with the ODPS QL compiler and turns the result into the responses the task
 * layer needs: a pre-parse pass, a full parse that yields a task driver, cost estimation, explain
 * output, and sub-query handling for session variables. Every entry point first builds a
 * CompileCommand from the env settings map through makeCompileCommand. It then wraps a
 * WrapperLogger in further loggers and runs a fresh OdpsQlCompiler. The fields cmd, compiler,
 * wrapperLogger and compilerLogger are overwritten on each compile and read afterwards by
 * getCompilerContext, handleErrorsAndWarnings, securityCheck and getPlaybackInfoMode, so those
 * only work after a compile. Because env entries are copied into the command as properties, setEnv
 * calls made before makeCompileCommand reach the compiler.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.ProfileDirManager;
import com.aliyun.odps.compiler.CompoundStatement;
import com.aliyun.odps.compiler.CostInfo;
import com.aliyun.odps.compiler.DataJob;
import com.aliyun.odps.compiler.DataJobCodeOutput;
import com.aliyun.odps.compiler.DataOp;
import com.aliyun.odps.compiler.DataTask;
import com.aliyun.odps.compiler.DataTaskDetail;
import com.aliyun.odps.compiler.EmptyStatement;
import com.aliyun.odps.compiler.ExplainStatement;
import com.aliyun.odps.compiler.MultiStatementScanner;
import com.aliyun.odps.compiler.OdpsDataJob;
import com.aliyun.odps.compiler.OdpsQlCompiler;
import com.aliyun.odps.compiler.OdpsTaskDriver;
import com.aliyun.odps.compiler.ParseMode;
import com.aliyun.odps.compiler.PreParseUtils;
import com.aliyun.odps.compiler.Script;
import com.aliyun.odps.compiler.SetStatement;
import com.aliyun.odps.compiler.SimpleCompilerOutput;
import com.aliyun.odps.compiler.SqlCostMeter;
import com.aliyun.odps.compiler.Statement;
import com.aliyun.odps.compiler.StringLiteral;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.TableExpression;
import com.aliyun.odps.compiler.TableSinkOp;
import com.aliyun.odps.compiler.TreeExt;
import com.aliyun.odps.compiler.TreeScanner;
import com.aliyun.odps.compiler.ViewInfo;
import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.compiler.CompilerOutput;
import com.aliyun.odps.compiler.explain.StringUtil;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInFunctions;
import com.aliyun.odps.compiler.log.DummyLogger;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.log.PlaybackLogger;
import com.aliyun.odps.compiler.log.WrapperLogger;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.sqltask.cache.Session;
import com.aliyun.odps.sqltask.cache.VariableDependenciesCollector;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.ContextHelper;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.ScratchDirManager;
import com.aliyun.odps.sqltask.explain.Explainer;
import com.aliyun.odps.sqltask.logging.PerformanceLogger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.aliyun.odps.sqltask.logging.SubStatusLogger;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

// Compile the task query
public class OdpsCompilerWrapper {

  /**
   * Keys looked up in env or in the command properties. When OUTPUT_FORMAT_ENV is absent, only
   * "pot" output is requested. REPORT_MESSAGE_KEY_ENV is parsed as a boolean, and a missing value
   * means false. ScriptName is filled from SQL_SCRIPT_FILEPATH_ENV in script mode and used as the
   * compiler input name.
   */
  public final static String OUTPUT_FORMAT_ENV = "odps.compiler.output.format";
  public final static String WARNING_DISABLE_ENV = "odps.compiler.warning.disable";
  public final static String PLAYBACK_ENV = "odps.compiler.playback";
  public final static String ScriptName = "odps.sql.script.name";
  public final static String REPORT_MESSAGE_KEY_ENV = "odps.compiler.report.message.key";
  public final static String SQL_SCRIPT_FILEPATH_ENV = "odps.sql.script.filepath";

  /**
   * Its env value is passed to PreParseUtils.preParse as a raw string and may be null.
   */
  public static final String CREATE_TABLE_ADD_PARTITION_ROLLBACK = "odps.ddl.create.table.partition.rollback";

  /**
   * The constructor replaces this with the caller's map itself, not a copy, so setEnv also writes
   * into the map the caller passed in.
   */
  protected Map<String, String> env = new HashMap<>();
  /**
   * The DummyLogger default is replaced in the constructor by the dependency factory's compiler
   * logger; every WrapperLogger forwards to it.
   */
  protected Logger externalLogger = new DummyLogger();

  private com.aliyun.odps.sqltask.logging.Logger logger;

  public OdpsCompilerWrapper(Map<String, String> settings) {
    this.env = settings;
    this.externalLogger = Context.getInstance().getDependencyFactory().getCompilerLogger();
    this.logger = SqlTaskLogger.getLogger();
  }

  protected void setEnv(String key, String value) {
    env.put(key, value);
  }

  public Map<String, String> getEnv() {
    return env;
  }

  /**
   * State of the most recent compile, replaced by each parse, preParse or compileSubQuery call.
   */
  CompileCommand cmd;
  OdpsQlCompiler compiler;
  /**
   * Taken from the "odps.compiler.verify" property during parse and passed on to dumpDataTaskNode.
   */
  boolean verify;

  public boolean isVerify() {
    return this.verify;
  }

  /**
   * The compiler doubles as its CompilerContext. This returns null until a compile has run.
   */
  public CompilerContext getCompilerContext() {
    return compiler;
  }

  /**
   * These are set by parse and compileSubQuery. preParse uses a local WrapperLogger instead, so it
   * leaves these untouched.
   */
  WrapperLogger wrapperLogger;
  Logger compilerLogger;

  /**
   * Each method sets isSuccess to false first. costInfo and explainInfo are filled only by parse,
   * and warnings and errors only by preParse.
   */
  public static class ResponseBase {
    public List<String> warnings;
    public List<String> errors;
    public boolean isSuccess;
    public CostInfo costInfo;
    public String explainInfo;
  }

  /**
   * settings is filled only in script mode, from the script's SET statements.
   */
  public static class PreParseResponse extends ResponseBase {
    public PreParseUtils.PreParseResult result;
    public Map<String, String> settings;
    public boolean hasExplainStatement;
  }

  /**
   * odpsTaskDriver, detail, planSettings and hasUserCode are set only when compilation logged no
   * error.
   */
  public static class ParseResponse extends ResponseBase {
    public OdpsTaskDriver odpsTaskDriver;
    public WrapperLogger errorWarningListerer;
    public DataTaskDetail detail;
    public Map<String, String> planSettings;
    public boolean hasUserCode;
  }

  /**
   * script is null when the sub-query assigns to a variable, because then nothing is left to run.
   */
  public static class ParseSubQueryResponse {
    public String script;
    public boolean isSelectStatement;
    public boolean shouldScriptMode;
  }

  /**
   * Full parse without cost estimation, fast mode or local run.
   */
  public ParseResponse parse(String sql) {
    return parse(sql, false, false);
  }

  /**
   * A cost request also sets fastMode. Here fastMode only keeps playback logging off.
   */
  public ParseResponse cost(String sql) {
    return parse(sql, true, true);
  }

  public ParseResponse parse(
      String sql,
      boolean needCostEstimation,
      boolean fastMode) {
    return parse(sql, needCostEstimation, fastMode, false);
  }

  /**
   * Compiles the SQL, runs the post-compile checks, then takes one of three routes: explain text,
   * cost estimation, or optional metering. It builds a task driver only when the compile logged no
   * error. Compile errors do not throw here; they leave isSuccess false and the driver null. The
   * cost route is the exception, because handleErrorsAndWarnings throws on errors.
   */
  public ParseResponse parse(
      String sql,
      boolean needCostEstimation,
      boolean fastMode,
      boolean localRun) {
    ParseResponse ret = new ParseResponse();

    ret.isSuccess = false;
    OdpsDataJob jobPlan = null;
    PlaybackLogger playbackLogger = null;
    PerformanceLogger perfLogger = null;
    // The playback file lives in the scratch dir. It is written only when the playback mode asks
    // for parse output and the directory exists.
    File playbackInfoFile = new File(
        Context.getInstance().getScratchDir(), "playback.json");
    try {
      // Stores the raw SQL in env under a fixed key before the command is built. The text
      // therefore becomes a compiler property and is later copied into planSettings.
      setEnv("70656e676665692e77616e6740616c69626162612d696e632e636f6d", sql);

      if (isScriptMode()) {
        String scriptName = env.get(SQL_SCRIPT_FILEPATH_ENV);
        if (scriptName != null) {
          env.put(ScriptName, scriptName);
        }
      } else {
        // append an empty statement
        sql = sql + "\n;";
      }

      // parseOnly is false here, so the compile goes through to code generation.
      cmd = makeCompileCommand(sql, false, localRun);
      verify = Boolean.parseBoolean(cmd.getProperty("odps.compiler.verify"));

      // Arguments: whether messages report keys, whether warnings are disabled, and whether
      // warnings count as errors, which holds only when the property equals "true" ignoring case.
      wrapperLogger = new WrapperLogger(externalLogger,
          cmd.isReportMessageKey(), isWarningDisable(),
          "true".equalsIgnoreCase(cmd.getProperty("odps.compiler.warning.as.error")));
      ret.errorWarningListerer = wrapperLogger;
      compilerLogger = wrapperLogger;

      PlaybackInfoMode playbackInfoMode = getPlaybackInfoMode();
      // Playback is recorded for mode ALL or PARSE, and never for cost or fast-mode runs.
      if (!needCostEstimation && !fastMode
          && (playbackInfoMode == PlaybackInfoMode.ALL
          || playbackInfoMode == PlaybackInfoMode.PARSE)
          && playbackInfoFile.getParentFile().exists()) {
        // Loggers are stacked outward: WrapperLogger, then optionally PlaybackLogger, then
        // PerformanceLogger, then SubStatusLogger outermost. Each one forwards to the one it
        // wraps.
        compilerLogger = playbackLogger
            = new PlaybackLogger(compilerLogger, new FileOutputStream(playbackInfoFile));
      }

      compilerLogger = perfLogger = new PerformanceLogger(compilerLogger);

      // for unittest only
      if (cmd.getProperty("odps.compiler.test") == null) {
        // SubStatusLogger is skipped whenever the "odps.compiler.test" property is set to any
        // value.
        compilerLogger = new SubStatusLogger(compilerLogger);
      }

      compiler = new OdpsQlCompiler();
      // The finally block records the 2.0-only feature flag on the context even when compile
      // throws.
      try {
        compiler.compile(cmd, compilerLogger);
      } finally {
        if (cmd.isCompiling2dot0OnlyFeature()) {
          Context.getInstance().setIs2dot0OnlyFeature();
        }
      }
      // With no "pot" code output there is no plan, so the method returns isSuccess false. The
      // outer finally still flushes playback and profiling data.
      CompilerOutput output = cmd.getOutput();
      DataJobCodeOutput codeOutput =
          (DataJobCodeOutput) output.getCodeOutput("pot");
      if (codeOutput == null) {
        return ret;
      }
      jobPlan = (OdpsDataJob)codeOutput.getCode();
      // Session variable signatures are updated before the DML limit and permission checks, so
      // they stay updated even if those checks throw.
      checkTableVariablesForSession(jobPlan);
      // Throws once the plan holds more than MAX_DML_COUNT non-DDL tasks.
      checkMaxDMLCount(jobPlan);

      if (!cmd.isLocalRun()) {
        securityCheck(jobPlan); // throw exception when failed
      }

      final DataTaskDetail detail = jobPlan.getDetail();

      // record flighting info
      String flightingInfo = detail.getFlightingInfo();
      if (flightingInfo != null) {
        // Kept in env under a fixed key. getFlightingResult reads it back, and planSettings copies
        // it.
        setEnv("e9ab98e5b885e4b88de5af8ce79a84e9a39ee593a5", flightingInfo);
      }

      ParseMode explainMode = OdpsCompilerHelper.getParseMode(jobPlan);
      // Explain text is produced only when no error was logged. Asking for cost on an explain
      // statement is rejected.
      if (explainMode == ParseMode.EXPLAIN
          || explainMode == ParseMode.EXPLAIN_EXTENDED) {
        if (!wrapperLogger.hasError) {
          if (needCostEstimation) {
            throw new CompileErrorException("Explain statements have no COST SQL result");
          }
          Explainer exp = Explainer.getExplainer(jobPlan.getRoot(), explainMode);
          String explainResult = exp.explain();
          ret.explainInfo = explainResult;
        }
      } else {
        // handleErrorsAndWarnings throws on compile errors before any metering and publishes
        // warnings. Plans with dependent DML or external data sources are then rejected.
        if (needCostEstimation) {
          handleErrorsAndWarnings();
          if (hasDependentDml(jobPlan)) {
            throw new CompileErrorException("In subquery is not supported in COST SQL");
          }
          SqlCostMeter meter = new SqlCostMeter(
              cmd.getOdps(), compiler.getAst(), jobPlan.getRoot(), false,
              detail.getStatementTraits());
          ret.costInfo = meter.getCostInfo(true);
          if (ret.costInfo != null
              && ret.costInfo.externalDataSource != null
              && !ret.costInfo.externalDataSource.isEmpty()) {
            throw new CompileErrorException("External table is not supported in COST SQL");
          }
        } else if (Context.getInstance().isMeteringEnabled()) {
          try {
            SqlCostMeter meter = new SqlCostMeter(
                cmd.getOdps(), compiler.getAst(), jobPlan.getRoot(), isScriptMode(),
                detail.getStatementTraits());
            ret.costInfo = meter.getCostInfo(false);
          } catch (OdpsInSubqueryMeteringException iq) {
            logger.warning("InSubQueryMeter failed", OdpsSqlTaskException.debugString(iq));
          } catch (Exception t) {
            this.logger.logWarning("SqlCostMeter failed. "
                + Context.getInstance().getInstanceId() + " " + OdpsSqlTaskException.debugString(t));
          }
        }
      }
      // The plan is dumped whether or not errors were logged.
      OdpsCompilerHelper.dumpDataTaskNode(jobPlan.getRoot(), verify, Context.getInstance().getScratchDir());

      if (wrapperLogger.hasError) {
        ret.odpsTaskDriver = null;
      } else {
        ret.isSuccess = true;
        ret.odpsTaskDriver = new OdpsTaskDriver(jobPlan);
        ret.odpsTaskDriver.initialize(getCompilerContext());
        ret.detail = jobPlan.getDetail();
        // A snapshot of env: later setEnv calls do not change this copy.
        ret.planSettings = new HashMap<>(env);
        boolean hasUserDefinedResources = PreParseUtils
            .hasUserDefinedResources(compiler.getAst(),
                compiler.getDefaultProject(), compiler.getTableResolver());
        ret.hasUserCode = hasUserCode(hasUserDefinedResources, detail);
      }

    } catch (IOException | Error e) {
      this.logger.logError(e.getMessage());
      throw new OdpsSqlTaskException(e);
    } finally {
      // Each playback step is guarded on its own, so a failed dump still closes the logger. The
      // file is read only after close, and any error the logger captured is reported last.
      if (playbackLogger != null) {
        try {
          OdpsCompilerHelper.dumpPlaybackInfo(playbackLogger, jobPlan, cmd);
        } catch (Exception e) {
          logger.error("exception", OdpsSqlTaskException.debugString(e));
        } finally {
          try {
            playbackLogger.close();
            persistPlaybackInfo(new FileReader(playbackInfoFile), "plan.playbackparse");
          } catch (IOException e) {
            logger.error("exception", OdpsSqlTaskException.debugString(e));
          } finally {
            if (playbackLogger.getUnexpectedError() != null) {
              logger.error("exception",
                  OdpsSqlTaskException.debugString(playbackLogger.getUnexpectedError()));
            }
          }
        }
      }

      // Profiling data is logged and sent to the connector even when parsing failed. perfLogger is
      // null only if an exception came before it was created.
      if (perfLogger != null) {
        logger.logInfo("ProfilingData " + JsonHelper.create().toJson(perfLogger.getResult()));
        ContextHelper.getSqlTaskConnector(Context.getInstance())
            .setInformation("java_sqltask_set_profiling_data",
                JsonHelper.create().toJson(perfLogger.getResult()));
      }
    }

    return ret;
  }

  /**
   * Runs only when a session id is set and the session exists. For each table sink that writes to
   * a named variable, the sink's table name is recorded as that variable's signature. Other sinks
   * are skipped.
   */
  private void checkTableVariablesForSession(OdpsDataJob jobPlan) {
    String sessionId = Context.getInstance().getSettingsManager().getSessionId();
    if (sessionId != null && sessionId.length() > 0) {
      Session session = Context.getInstance()
          .getDependencyFactory()
          .getSessionManager()
          .getSession(sessionId);
      if (session == null) {
        return;
      }

      for (DataOp sinkOp: jobPlan.getRoot().getSinks()) {
        if (!(sinkOp instanceof TableSinkOp)) {
          continue;
        }

        String variableName = TreeExt.sinkOpDstTableVariableName((TableSinkOp) sinkOp);
        if (variableName != null && variableName.length() > 0) {
          String signature = ((TableSinkOp) sinkOp).getTableName();
          session.updateVariableSignature(variableName, signature);
        }
      }
    }
  }

  /**
   * Logs the reason whenever user code is found. The result is true exactly when getUserCodeSource
   * returns non-null.
   */
  private boolean hasUserCode(boolean hasUserDefinedResources, DataTaskDetail detail) {
    String msg = getUserCodeSource(hasUserDefinedResources, detail);
    if (msg != null) {
      this.logger.info(" HasUserCodeReason", msg);
    }
    return msg != null;
  }

  /**
   * return null when no user code
   */
  public static String getUserCodeSource(boolean hasUserDefinedResources, DataTaskDetail detail) {
    // udf/sr
    if (hasUserDefinedResources) {
      // The first matching check wins. For example, with no user-defined resources, hasUdt true
      // and a JAR root resource, the result is "UDT".
      return "HasResource";
    }
    // udt
    if (detail.hasUdt) {
      return "UDT";
    }
    // py/jar resources
    if (hasUserCode(detail.resources)) {
      return "RootResource";
    }
    if (hasUserCode(detail.views)) {
      return "ViewResource";
    }
    return null;
  }

  /**
   * Returns true at the first view whose resources, or what it references, contain user code. It
   * checks through the matching overloads, and a null array gives false.
   */
  static boolean hasUserCode(ViewInfo[] views) {
    if (views == null) {
      return false;
    }
    for (ViewInfo view : views) {
      boolean result = hasUserCode(view.getResources())
          || hasUserCode(view.getViewReferenced());
      if (result) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only PY and JAR resources count. A null array, or one holding only other types, gives false.
   */
  static boolean hasUserCode(Resource[] resources) {
    if (resources == null) {
      return false;
    }
    for (Resource r : resources) {
      if (r.getType() == Resource.Type.PY || r.getType() == Resource.Type.JAR) {
        return true;
      }
    }
    return false;
  }

  static boolean hasDependentDml(DataJob job) {
    return SqlCostMeter.hasDependentDml(job.getRoot());
  }

  /**
   * A null plan is skipped. Otherwise this uses cmd.getOdps(), so a command must already be built.
   * checkPermissions is expected to throw on failure.
   */
  void securityCheck(DataJob jobPlan) {
    if (jobPlan == null) {
      return;
    }

    Context context = Context.getInstance();
    OdpsSecurityHelper securityHelper = new OdpsSecurityHelper(
        DependencyProvider.getDependencyFactory().getSecurityChecker(),
        cmd.getOdps(),
        context.getUser(),
        true);
    securityHelper.checkPermissions(jobPlan.getDetail());
  }

  /**
   * Defaults localRun to false.
   */
  CompileCommand makeCompileCommand(String sqlString, boolean parseOnly) {
    return makeCompileCommand(sqlString, parseOnly, false);
  }

  /**
   * Builds a command from env. The default project comes from a flighting env key when present,
   * and otherwise from the context. A "DefaultProject" entry is added only if missing, always with
   * the context project, independently of that override.
   */
  CompileCommand makeCompileCommand(String sqlString, boolean parseOnly, boolean localRun) {
    String defaultProject;
    String flightingOriginalProject = env.get("e4b889e593a5e8afb7e59083e9a5ad21");
    if (flightingOriginalProject != null) {
      defaultProject = flightingOriginalProject;
    } else {
      defaultProject = Context.getInstance().getProjectName();
    }

    if (!env.containsKey("DefaultProject")) {
      env.put("DefaultProject", Context.getInstance().getProjectName());
    }

    // When no script name was set, the input is named "sql".
    String scriptName = env.get(ScriptName);
    if (scriptName == null) {
      scriptName = "sql";
    }

    String reportMessageKeyProp = env.get(REPORT_MESSAGE_KEY_ENV);
    boolean reportMessageKey = reportMessageKeyProp == null ? false
        : Boolean.parseBoolean(reportMessageKeyProp);

    // Installs a cancellation check that polls the native connector's stop flag. This is
    // reinstalled on every command build.
    final Context context = Context.getInstance();
    // setup flag so compilation can be cancelled
    context.getQueryContext().setCancelationFlag(
        () -> context.getDependencyFactory()
        .getSqlTaskNativeConnector(context.getTaskPtr()).getStopFlag());

    // Outside script mode the compiler runs step by step. Verification is always off here.
    CompileCommand cmd = new CompileCommand(context.getQueryContext())
        .setParseOnly(parseOnly)
        .setInput(scriptName, sqlString)
        .setVerificationRequired(false)
        .setDefaultProject(defaultProject)
        .setReportMessageKey(reportMessageKey)
        .setStepByStep(!isScriptMode())
        .setScratchDir(new ScratchDirManager(Context.getInstance().getScratchDir()))
        .setLocalRun(localRun);

    //set macros
    String substVarsEnv = env.get("odps.sql.subst.variables");
    // The subst value is unescaped and split into a map, so "a=1,b=2" gives macros a=1 and b=2.
    // Any failure becomes a CompileErrorException naming the value.
    try {
      if (substVarsEnv != null && !substVarsEnv.isEmpty()) {
        substVarsEnv = StringLiteral.unescapeString(substVarsEnv, cmd.isHiveCompatible());
        Map<String, String> substVars = BuiltInFunctions.STR_TO_MAP(substVarsEnv, ",", "=");
        Properties substVarProps = new Properties();
        substVarProps.putAll(substVars);
        cmd.setMacros(substVarProps);
      }
    } catch (Exception e) {
      this.logger.warning("failed to process subst vars", substVarsEnv);
      throw new CompileErrorException("failed to process " + substVarsEnv);
    }

    // Every env entry becomes a property. The build-info and version properties are set
    // afterwards, so they override env entries with the same names.
    for (Map.Entry<String, String> envEntry : env.entrySet()) {
      cmd.setProperty(envEntry.getKey(), envEntry.getValue());
    }
    cmd.setProperty("odps_build_info", BuildInfoLoader.getInstance().getBuildInfoString());
    cmd.setProperty("odps_compiler_version", BuiltInFunctions.VersionInfo.version);

    CompilerOutput output = new SimpleCompilerOutput();
    cmd.setOutput(output);
    // The value is split on commas without trimming, so "pot,x" requests two formats, "pot" and
    // "x".
    String outputFormatEnv = env.get(OUTPUT_FORMAT_ENV);
    String[] outputFormats;
    if (outputFormatEnv == null) {
      outputFormats = new String[] {"pot"};
    } else {
      outputFormats = outputFormatEnv.split(",");
    }
    for (String outputFormat : outputFormats) {
      cmd.addFormat(outputFormat);
    }
    initOdps(cmd);
    cmd.setOdps(Context.getInstance().getOdps());

    return cmd;
  }

  private void initOdps(CompileCommand cmd) {
    // When the handler key is present with any value, the compiler is switched to service mode
    // with server-side metadata and a fixed Python path.
    if (env.get("odps.compiler.task.resource.helper.handler") != null) {
      cmd.setProperty("odps.compiler.runmode", "Service");
      cmd.setProperty("meta.mode", "SERVER");
      cmd.setProperty("odps.compiler.python.path", "ctasker.odps/job_runtime/lib/python2.7/site-packages");
    }
  }

  /**
   * Returns null unless a parse recorded flighting info.
   */
  public String getFlightingResult() {
    return env.get("e9ab98e5b885e4b88de5af8ce79a84e9a39ee593a5");
  }

  /**
   * Loaded when the class is initialized, so a missing bundle makes class initialization fail.
   */
  static ResourceBundle sqlTaskErrorMapping = ResourceBundle.getBundle("sqltask_error_mapping");

  /**
   * Holds the result of the first isWarningDisable call. It is null until then.
   */
  private Boolean warningDisable = null;

  public PreParseResponse preParse(String sql) throws IOException {
    return preParse(sql, false);
  }

  /**
   * Runs a parse-only compile and reports compile errors in the response rather than throwing.
   * Outside script mode it rejects multi-statement input for projects not on the white list, then
   * pre-parses the first real statement. In script mode it returns the SET values and whether an
   * explain statement exists.
   */
  public PreParseResponse preParse(String sql, boolean enableResourceDetect) {
    PreParseResponse ret = new PreParseResponse();
    ret.isSuccess = false;
    ret.hasExplainStatement = false;

    PerformanceLogger perfLogger = null;
    try {
      // append an empty statement
      cmd = makeCompileCommand(sql + "\n;", true, Context.getInstance().isLocalRun());
      WrapperLogger wrapperLogger = new WrapperLogger(this.externalLogger,
          cmd.isReportMessageKey(), isWarningDisable(),
          "true".equalsIgnoreCase(cmd.getProperty("odps.compiler.warning.as.error")));
      com.aliyun.odps.compiler.log.Logger logger = wrapperLogger;
      logger = perfLogger = new PerformanceLogger(logger);
      compiler = new OdpsQlCompiler();
      compiler.compile(cmd, logger);

      // Warnings are copied even when errors are present too.
      if (wrapperLogger.hasWarning) {
        ret.warnings = wrapperLogger.getWarnings();
      }
      if (wrapperLogger.hasError) {
        ret.errors = wrapperLogger.getErrors();
        return ret;
      }
      Script script = compiler.getAst();
      if (!isScriptMode()) {
        // check multi-statement
        MultiStatementScanner multiStatementScanner = new MultiStatementScanner();
        // For multiple statements, a project on the white list only gets a logged warning. Any
        // other project gets an exception asking for script submit mode.
        if (multiStatementScanner.check(script, compiler.getDefaultProject())) {
          if (!multiStatementScanner.isInWhiteList(compiler.getDefaultProject())) {
            throw new CompileErrorException(
                "Please add put { \"odps.sql.submit.mode\" : \"script\"} for"
                + " multi-statement query in settings.");
          } else {
            this.logger.logWarning(Context.getInstance().getInstanceId() + " MultiStatementWarning "
                + compiler.getDefaultProject());
          }
        }

        // If no statement is found, isSuccess stays false and the error message quotes the SQL.
        Statement stmt = getFirstStatement(compiler.getAst());
        if (stmt == null) {
          ret.errors = Arrays.asList(
              "pre-parse failure, no statement can be parsed from " + sql);
        } else {
          ret.result = PreParseUtils.preParse(stmt,
              compiler.getDefaultProject(),
              compiler.getTableResolver(),
              env.get(CREATE_TABLE_ADD_PARTITION_ROLLBACK),
              enableResourceDetect);
          ret.isSuccess = true;
        }
      } else {
        // Script mode passes an empty function-name list.
        List<String> funcNames = new ArrayList<>();
        Map<String, String> settings = extractSettings(script);
        ret.result = PreParseUtils.genPreParseResult(funcNames, true);
        ret.settings = settings;
        ret.isSuccess = true;
        ret.hasExplainStatement = hasExplainStatement(script);
      }
    } catch (RuntimeException e) {
      this.logger.logWarning(OdpsSqlTaskException.debugString(e));
      throw e;
    } catch (IOException | Error e) {
      this.logger.logWarning(OdpsSqlTaskException.debugString(e));
      throw new OdpsSqlTaskException(e);
    }
    return ret;
  }

  enum PlaybackInfoMode {
    NONE,
    PREPARSE,
    PARSE,
    ALL
  }

  /**
   * Reads cmd properties, so it must run after makeCompileCommand. "true" in any case, or "all",
   * gives ALL. "preparse" and "parse" match only in that exact case, and anything else gives NONE.
   */
  private PlaybackInfoMode getPlaybackInfoMode() {
    String playBackEnv = cmd.getProperties().getProperty(PLAYBACK_ENV);
    if (playBackEnv == null) {
      return PlaybackInfoMode.NONE;
    } else {
      if (Boolean.parseBoolean(playBackEnv) || playBackEnv.equals("all")) {
        return PlaybackInfoMode.ALL;
      } else if (playBackEnv.equals("preparse")) {
        return PlaybackInfoMode.PREPARSE;
      } else if (playBackEnv.equals("parse")) {
        return PlaybackInfoMode.PARSE;
      }
    }
    return PlaybackInfoMode.NONE;
  }

  private Map<String, String> extractSettings(Script script) {
    // Gson's LinkedTreeMap keeps insertion order. A repeated SET of the same key overwrites the
    // value but keeps its first position.
    Map<String, String> settings = new LinkedTreeMap<>();
    new com.aliyun.odps.compiler.TreeScanner<Void, Void>() {
      @Override
      public Void visit(SetStatement t, Void v) {
        settings.put(t.getKey().name(), t.getValue());
        return null;
      }
    }.visit(script, null);
    return settings;
  }

  /**
   * Depth-first search for the first statement that is neither compound nor empty; compound
   * statements are still searched inside. For "; select 1;" the empty statement is skipped and the
   * select is returned. The one-element array lets the anonymous scanner store its result.
   */
  private Statement getFirstStatement(Script script) {
    Statement[] stmt = new Statement[1];
    new com.aliyun.odps.compiler.TreeScanner<Void, Void>() {
      @Override
      public Void scan(SyntaxTreeNode t, Void v) {
        // Once a statement is found, the rest of the tree is not walked.
        if (stmt[0] != null) {
          return null; // already found
        }
        if (t == null) {
          return null;
        }
        if (t instanceof Statement
            && !(t instanceof CompoundStatement)
            && !(t instanceof EmptyStatement)) {
          stmt[0] = (Statement)t;
        }
        return super.scan(t, v);
      }
    }.scan(script, null);
    return stmt[0];
  }

  /**
   * Read from the settings manager on every call, never cached.
   */
  private boolean isScriptMode() {
    return Context.getInstance().getSettingsManager().isScriptMode();
  }

  /**
   * Cached on the first call, so later changes to env are ignored. A missing key gives false.
   */
  boolean isWarningDisable(){
    if (this.warningDisable == null){
      this.warningDisable = Boolean.parseBoolean(getEnv().get(WARNING_DISABLE_ENV));
    }
    return this.warningDisable;
  }

  /**
   * The write is submitted to a background executor. The reader is therefore consumed on another
   * thread after this method returns, and it is not closed here.
   */
  private void persistPlaybackInfo(InputStreamReader info, String fileName) {

    if (info == null) {
      logger.logInfo("No playbackinfo for " + fileName);
      return;
    }

    logger.logInfo("Has playbackinfo for " + fileName);

    final ProfileDirManager profileDirManager = new ProfileDirManager();
    final String path = profileDirManager.getProfilePath(fileName);

    SqlTaskThreadExecutionTool.getInstance().submit(() -> {
      FileSystemUtils.writeContent(
        path, DependencyProvider.getDependencyFactory().getPanguFileSystem(), info, logger);
      return null;
    });
  }

  /**
   * Uses the wrapperLogger from the last parse or compileSubQuery. Warnings go to the native
   * connector and the query context. Errors are joined with newlines, logged and thrown as a
   * single exception.
   */
  public void handleErrorsAndWarnings() {
    Context context = Context.getInstance();
    if (this.wrapperLogger.hasWarning) {
      List<String> warnings = this.wrapperLogger.getWarnings();
      context.getDependencyFactory().getSqlTaskNativeConnector(
        context.getTaskPtr()).setWarnings(warnings);
      context.getQueryContext().setQueryCompileWarnings(warnings);
    }
    if (this.wrapperLogger.hasError) {
      List<String> errors = this.wrapperLogger.getErrors();
      String errorMsg = StringUtil.join("\n", errors);
      this.logger.logError(errorMsg);
      throw new CompileErrorException(errorMsg);
    }
  }

  /**
   * Parses the sub-query and asks the session's collector about it. A query without a LIMIT has
   * its last character replaced, so "select * from t;" becomes "select * from t LIMIT 10000;".
   * Without a target variable it returns the script to run. Script mode is needed when the query
   * depends on variables.
   */
  public ParseSubQueryResponse parseSubQuery(String sql) {
    ParseSubQueryResponse ret = new ParseSubQueryResponse();
    Script ast = compileSubQuery(sql, true);
    String sessionId = Context.getInstance().getSettingsManager().getSessionId();
    com.aliyun.odps.sqltask.cache.Session session = Context.getInstance()
        .getDependencyFactory()
        .getSessionManager()
        .getSession(sessionId);

    VariableDependenciesCollector collector = session.getVariableCollector(ast);
    String script = session.getSubQueryScript(
            (collector.hasSelectLimitClause() ?
                sql :
                 sql.substring(0, sql.length() - 1)
                    + " LIMIT "
                    + String.valueOf(10000)
                    + ";"),
           collector.getDependencies());

    if (collector.getTarget() == null) {
      ret.script = script;
      ret.isSelectStatement = collector.isSelectStatement();
      ret.shouldScriptMode = collector.getDependencies().size() > 0;
    } else {
      // Only table-valued variables are accepted. The script is compiled up to code generation to
      // check it, and then the variable is logged in the session.
      if (!(collector.getExpression() instanceof TableExpression)) {
        throw new OdpsSqlTaskException("Scalar value variable is not supported in this edition.");
      }

      compileSubQuery(script, false);

      session.logVariable(collector);

      ret.script = null;
      ret.isSelectStatement = false;
      ret.shouldScriptMode = false;
    }
    return ret;
  }

  /**
   * Both modes build a full command, then either stop after parsing or stop before code
   * generation. It replaces the cmd, compiler and logger fields, and compile errors throw through
   * handleErrorsAndWarnings.
   */
  Script compileSubQuery(String sql, boolean parseOnly) {
    try {
      // append an empty statement
      if (parseOnly) {
        cmd = makeCompileCommand(sql + "\n;", false).setParseOnly(true);
      } else {
        cmd = makeCompileCommand(sql + "\n;", false).setStopBeforeCodeGen(true);
      }
      wrapperLogger = new WrapperLogger(this.externalLogger,
          cmd.isReportMessageKey(), isWarningDisable(),
          "true".equalsIgnoreCase(cmd.getProperty("odps.compiler.warning.as.error")));
      compilerLogger = new PerformanceLogger(wrapperLogger);
      compiler = new OdpsQlCompiler();
      compiler.compile(cmd, compilerLogger);
      handleErrorsAndWarnings();
      return compiler.getAst();
    } catch (IOException | Error e) {
      this.logger.logWarning(OdpsSqlTaskException.debugString(e));
      throw new OdpsSqlTaskException(e);
    }
  }

  /**
   * Visits the script and sets the flag on any explain statement. The one-element array lets the
   * anonymous scanner write to it.
   */
  boolean hasExplainStatement(Script script) {
    boolean[] isExplain = new boolean[1];
    new com.aliyun.odps.compiler.TreeScanner<Void, Void>() {

      @Override
      public Void visit(ExplainStatement t, Void v) {
        isExplain[0] = true;
        return null;
      }
    }.visit(script, null);

    return isExplain[0];
  }

  /**
   * Limit on non-DDL tasks in one plan, counted over the dependency tree.
   */
  private static int MAX_DML_COUNT = 150;
  void checkMaxDMLCount(DataJob dataJob){
    int[] count = new int[1];
    count[0] = 0;
    checkMaxDMLCount(dataJob.getRoot(), count);
  }

  /**
   * Counts each non-DDL task depth-first into a shared counter and checks it after each increment.
   * A root DML with 150 DML dependencies reaches 151 and throws. A task reached through several
   * parents is counted once per path.
   */
  void checkMaxDMLCount(DataTask dataTask, int count[]){
    if (!dataTask.isDdl()) {
      count[0]++;
    }
    if (count[0] > MAX_DML_COUNT) {
      throw new OdpsSqlTaskException(
          "In Sub-Query Count exceed system limit. Count is "
          + String.valueOf(count[0]));
    }
    for (DataTask t : dataTask.getDependencies()) {
      checkMaxDMLCount(t, count);
    }
  }
}
