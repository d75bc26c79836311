/*
 * Sorts a SQL query into a running mode and an operation type. executeInternal first tries cheap
 * keyword rules on the first one or two words. Anything they do not match goes to preParse, which
 * runs the compiler wrapper and maps its flags to an OperationType; in script mode it also merges
 * the settings the compiler returns. Compile errors are thrown as CompileErrorException. execute
 * stores the last non-UNKNOWN type for getOperationType, and preParse keeps its last result in a
 * field, so both values change with each call on the same instance.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.compiler.PreParseUtils;
import com.aliyun.odps.compiler.explain.StringUtil;
import com.aliyun.odps.sqltask.contract.ErrorsAndWarnings;
import com.aliyun.odps.sqltask.contract.OperationType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class PreParseImpl {

  private SettingsManager settingsManager;

  public PreParseImpl(SettingsManager settingsManager) {
    this.settingsManager = settingsManager;
  }

  public static class PreParseRequest {
    public String query;
    public TaskInfo.TaskMode taskMode;
  }

  public static class QueryCategory extends ErrorsAndWarnings {
    SqlTaskDriver.RunningMode runningMode;
    OperationType queryType;
    public QueryCategory(SqlTaskDriver.RunningMode runningMode) {
      this.runningMode = runningMode;
    }

    public QueryCategory(SqlTaskDriver.RunningMode runningMode, OperationType queryType) {
      this.runningMode = runningMode;
      this.queryType = queryType;
    }
  }

  public static class PreParseResult extends ErrorsAndWarnings {
    OperationType queryType;
    PreParseUtils.QueryPreParseType DDLQueryType;
    boolean IsJob;
    boolean IsLocalJob;
  }


  /**
   * Shared by all instances, and executeInternal returns the stored QueryCategory objects
   * themselves, so every caller that matches a keyword gets the same object.
   */
  static final Map<String, QueryCategory> queryCategoryMap;

  // <关键字，语句类型>
  static {
    queryCategoryMap = new HashMap<>();
    queryCategoryMap.put("count", new QueryCategory(SqlTaskDriver.RunningMode.ASYNC_NOT_FUXIJOB, OperationType.COUNT_TABLE));
    queryCategoryMap.put("explain", new QueryCategory(SqlTaskDriver.RunningMode.ASYNC_NOT_FUXIJOB, OperationType.EXPLAIN));
    queryCategoryMap.put("exstore", new QueryCategory(SqlTaskDriver.RunningMode.HAS_FUXIJOB, OperationType.EXSTORE));
  }

  // 记录 executeInternal() 的分类结果 (UNKNOWN 除外)
  private OperationType operationType;

  public OperationType getOperationType() {
    return operationType;
  }

  public QueryCategory execute(PreParseRequest request) {
    QueryCategory queryCategory = executeInternal(request);
    // Categories built with only a running mode have a null type, which also passes this check and
    // overwrites the stored type.
    if (queryCategory.queryType != OperationType.UNKNOWN) {
      this.operationType = queryCategory.queryType;
    }
    return queryCategory;
  }

  protected QueryCategory executeInternal(PreParseRequest request) {
    // Empty defaults mean a blank or one-word query fails the two-word checks and falls through to
    // preParse.
    String firstWord = "";
    String secondWork = "";
    // Scanner splits on whitespace, so "  EXPLAIN select 1" gives firstWord "explain" and
    // secondWork "select", which maps to ASYNC_NOT_FUXIJOB with EXPLAIN.
    try(Scanner scanner = new Scanner(request.query)) {
      if (scanner.hasNext()) {
        firstWord = scanner.next().toLowerCase();
      }
      if (scanner.hasNext()) {
        secondWork = scanner.next().toLowerCase();
      }
    }
    if (queryCategoryMap.containsKey(firstWord)) {
      return queryCategoryMap.get(firstWord);
    }
    if (firstWord.equals("show") && secondWork.equals("locks")) {
      return new QueryCategory(SqlTaskDriver.RunningMode.SYNC_CALL);
    }

    // "desc t1" returns SYNC_CALL here, while "desc role r1", "desc extended t1" or "desc package
    // p" skip this branch and are decided by preParse.
    if ((firstWord.equals("desc") || firstWord.equals("describe")) && !secondWork.equals("role") && !secondWork.equals("extended") && !secondWork.equals("package")) {
      return new QueryCategory(SqlTaskDriver.RunningMode.SYNC_CALL);
    }

    // Query settings are initialized only for queries that reach preParse, and must be set before
    // getFinalSettingsForPreParse reads them.
    settingsManager.initQuerySetting();

    // 采用 compile preParse 来解析语句
    PreParseResult result = preParse(request.query);

    // 如果语句解析失败,则抛出异常
    if (result.errors != null && result.errors.size() > 0) {
      // Errors are joined with newlines, and any warnings are added after one more newline in the
      // same message.
      String errorMsg = StringUtil.join("\n", result.errors);

      if (result.warnings != null && result.warnings.size() > 0) {
        String warnings = StringUtil.join("\n", result.warnings);
        errorMsg += "\n" + warnings;
      }
      throw new CompileErrorException(errorMsg);
    }

    // 本地执行的查询，运行模式为 ASYNC_NOT_FUXIJOB
    if (result.IsLocalJob) {
      return new QueryCategory(SqlTaskDriver.RunningMode.ASYNC_NOT_FUXIJOB, result.queryType);
    }

    // query不是job并且也不是v1 query，运行模式为sync call
    if (result.queryType != OperationType.ASYNC_DDL_V1 && !result.IsJob) {
      return new QueryCategory(SqlTaskDriver.RunningMode.SYNC_CALL, result.queryType);
    }

    // At this point the query is either ASYNC_DDL_V1 or a job; only a job can still reach
    // HAS_FUXIJOB.
    if (result.queryType == OperationType.ASYNC_DDL_V1) {
      return new QueryCategory(SqlTaskDriver.RunningMode.ASYNC_NOT_FUXIJOB, result.queryType);
    } else {

      // ServiceMode 下不提交 fuxi 作业
      String serviceMode = settingsManager.getValueByKey("odps.service.mode");
      if (SettingsManager.isRunInServiceMode(serviceMode)) {
        return new QueryCategory(SqlTaskDriver.RunningMode.ASYNC_NOT_FUXIJOB, result.queryType);
      }
    }

    return new QueryCategory(SqlTaskDriver.RunningMode.HAS_FUXIJOB, result.queryType);
  }

  /**
   * Copies only the three compiler flags; preParse fills in queryType afterwards.
   */
  private PreParseResult transform(PreParseUtils.PreParseResult input) {
    PreParseResult ret = new PreParseResult();
    ret.DDLQueryType = input.DDLQueryType;
    ret.IsJob = input.IsJob;
    ret.IsLocalJob = input.IsLocalJob;
    return ret;
  }

  /**
   * Holds the most recent preParse outcome and is replaced on every call.
   */
  PreParseResult result;

  private PreParseResult preParse(String query) {
    // preParse
    OdpsCompilerWrapper compiler = new OdpsCompilerWrapper(settingsManager.getFinalSettingsForPreParse());
    OdpsCompilerWrapper.PreParseResponse parseResponse;
    try {
      parseResponse = compiler.preParse(query);
    } catch (IOException e) {
      throw new OdpsSqlTaskException(e);
    }

    if (parseResponse.isSuccess) {
      result = transform(parseResponse.result);

      if (settingsManager.isScriptMode()) {
        settingsManager.mergeScriptSettings(parseResponse.settings);
      }

      // The first match wins: explain, then local job, then job, then the DDL kind, and STATISTIC
      // when none of these applies.
      if (parseResponse.hasExplainStatement) {
        result.queryType = OperationType.EXPLAIN;
      } else if (result.IsLocalJob) {
        result.queryType = OperationType.LOCAL_DML;
      } else if (result.IsJob) {
        result.queryType = OperationType.DML;
      } else if (result.DDLQueryType != null) {
        // The compiler's SYNC maps to SYNC_DDL and its SYNC_DDL maps to SYNC_DDL_ON_WORKER.
        if (result.DDLQueryType == PreParseUtils.QueryPreParseType.SYNC) {
          result.queryType = OperationType.SYNC_DDL;
        } else if (result.DDLQueryType == PreParseUtils.QueryPreParseType.SYNC_DDL) {
          result.queryType = OperationType.SYNC_DDL_ON_WORKER;
        } else if (result.DDLQueryType == PreParseUtils.QueryPreParseType.ASYNC_V1) {
          result.queryType = OperationType.ASYNC_DDL_V1;
        } else if (result.DDLQueryType == PreParseUtils.QueryPreParseType.TEMPORARY_OUTPUT) {
          result.queryType = OperationType.TEMPORARY_OUTPUT;
        } else {
          String errMsg = "ODPS-0140181:Sql plan exception - Unsupported pre-parse result structure.";
          throw new OdpsSqlTaskException(errMsg);
        }
      } else {
        result.queryType = OperationType.STATISTIC;
      }
    } else {
      // On failure the result carries only errors and warnings and its queryType stays null;
      // executeInternal throws before it reads that type.
      result = new PreParseResult();
      result.errors = parseResponse.errors;
      result.warnings = parseResponse.warnings;
    }
    return result;
  }
}
