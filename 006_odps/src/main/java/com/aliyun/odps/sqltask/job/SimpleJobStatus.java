/*
 * Turns a failed job's state into one error text and a retry flag. When the collector holds no
 * exception, the text comes from its status fields: the first that applies of no task, fatal
 * instance history, fatal task, job fail cause, or a generic fallback. Otherwise the first line of
 * the status file is used when it already carries an ODPS- code. A fatal instance message has
 * known runtime prefixes stripped, and only the unretryable prefix clears the retry flag. Causes
 * are turned into error-code prefixes by exact lookup in a static table or by searching for
 * errCode markers.
 */
package com.aliyun.odps.sqltask.job;

import com.aliyun.odps.compiler.PotGenerator;
import com.aliyun.odps.compiler.explain.StringUtil;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleJobStatus {
  private static final String SYSTEM_INTERNAL_ERROR = "ODPS-0010000:System internal error - ";
  private static final String
      prefixUnretryableException =
      "UnretryableException: ";
  private static final String
      prefixSqlRuntimeUnretryableError =
      "SQL Runtime Unretryable Error: ";
  private static final String prefixSqlRuntimeRetryableError = "SQL Runtime Error: ";
  private static final String prefixSqlRuntimeInternalError = "SQL Runtime Internal Error: ";

  /**
   * Any Exception raised inside, including one from opening or reading the file, ends in the
   * catch, so the caller gets a result holding the stack trace text instead of an exception.
   */
  public static FuxiJobErrorMessage getJobMasterErrorMessageFromFile(
      ErrorMessageCollector collector,
      String statusPath, Logger logger) {
    try {
      // The status file is opened only when the collector recorded an exception; otherwise the
      // answer is built from the collector's fields alone.
      if (collector.getException() == null) {
        return getErrorMessageFromObject(collector, logger);
      }
      String firstLine = null;
      try (BufferedReader
               reader = new BufferedReader(new FileReader(statusPath))) {
        firstLine = reader.readLine();
      }
      FuxiJobErrorMessage fuxiJobErrorMessage = new FuxiJobErrorMessage();
      // An empty file gives a null first line, so this call throws and the catch below builds the
      // result; a line without the ODPS- prefix is replaced by the internal-error prefix plus the
      // collector's exception message.
      if (firstLine.startsWith("ODPS-")) {
        logger.logError("GetFuxiJobErrorMessage" + firstLine);
        fuxiJobErrorMessage.finalErrorMsg = firstLine;
      } else {
        fuxiJobErrorMessage.finalErrorMsg =
            SYSTEM_INTERNAL_ERROR + collector.getException().getMessage();
      }
      return fuxiJobErrorMessage;
    } catch (Exception e) {
      return new FuxiJobErrorMessage(OdpsSqlTaskException.getStackTraceString(e));
    }
  }

  private static FuxiJobErrorMessage getErrorMessageFromObject(ErrorMessageCollector status,
                                                               Logger logger) {
    FuxiJobErrorMessage ret = new FuxiJobErrorMessage();
    // Starts retryable; only the fatal-instance branch can change it, by copying the flag parsed
    // from the instance message.
    ret.isRuntimeRetryableError = true;
    // Branches are tried in order, so a missing task wins even if a fatal instance, task or cause
    // is also set.
    if (!status.isHasTask()) {
      logger.logError("GetFuxiJobErrorMessage NoTaskInJobStatus");
      ret.finalErrorMsg = SYSTEM_INTERNAL_ERROR + "fuxi JobMaster error " + status.getJobFailCause();
    } else if (status.getFatalInstanceHistory() != null) {
      FuxiJobErrorMessage
          fuxiJobErrorMessage =
          getSimpleInstanceResultError(status.getFatalInstanceHistory(), logger);
      // Only this branch passes its text through PotGenerator.escapeDetail; the other branches use
      // the raw cause.
      ret.finalErrorMsg = PotGenerator.escapeDetail(fuxiJobErrorMessage.finalErrorMsg);
      ret.isRuntimeRetryableError = fuxiJobErrorMessage.isRuntimeRetryableError;
    } else if (status.getFatalTask() != null) {
      logger.logError("GetFuxiJobErrorMessage " + status.getFatalTask().taskFailCause);
      // For cause WorkerTimeout this gives "ODPS-0123144: fuxi job failed - fuxi task failed,
      // WorkerTimeout"; an unlisted cause gets the internal-error prefix.
      ret.finalErrorMsg =
          getErrorCodeByCause(status.getFatalTask().taskFailCause) + "fuxi task failed, "
          + status.getFatalTask().taskFailCause;
    } else if (status.getJobFailCause() != null) {
      logger.logError("GetFuxiJobErrorMessage " + status.getJobFailCause());
      ret.finalErrorMsg =
          getErrorCodeByCause(status.getJobFailCause()) + "fuxi job failed, "
          + status.getJobFailCause();
    } else {
      logger.logError("GetFuxiJobErrorMessage fuxi job failed but no fatal instance");
      ret.finalErrorMsg =
          SYSTEM_INTERNAL_ERROR + "fuxi job failed, but no fatal instance";
    }
    return ret;
  }

  /**
   * At most one runtime prefix is stripped from the message, then an ODPS- code in the message
   * wins, then the root cause, then the raw message. For example, "SQL Runtime Unretryable Error:
   * ODPS-1: x" gives "ODPS-1: x" with retry set to false.
   */
  private static FuxiJobErrorMessage getSimpleInstanceResultError(
      JobStatus.History fatalInstanceResult,
      Logger logger) {
    FuxiJobErrorMessage fuxiJobErrorMessage = new FuxiJobErrorMessage();
    fuxiJobErrorMessage.isRuntimeRetryableError = true;
    String msg = fatalInstanceResult.e.message;
    String cause = fatalInstanceResult.RootCause;
    logger.logInfo("FuxiErrorMessageFromFatalInstance %s. %s %s", Context.getInstance()
        .getInstanceId(), msg, cause);
    if (!StringUtil.isNullOrEmpty(msg)) {
      if (msg.startsWith(prefixSqlRuntimeRetryableError)) {
        msg =
            msg.substring(prefixSqlRuntimeRetryableError.length());
      } else if (msg.startsWith(prefixSqlRuntimeUnretryableError)) {
        fuxiJobErrorMessage.isRuntimeRetryableError = false;
        msg =
            msg.substring(prefixSqlRuntimeUnretryableError.length());
      } else if (msg.startsWith(prefixSqlRuntimeInternalError)) {
        msg = msg.substring(prefixSqlRuntimeInternalError.length());
      }
      // "SQL Runtime Error: UnretryableException: ODPS-1: x" loses both prefixes in turn and ends
      // as "ODPS-1: x", still retryable.
      if (msg.startsWith("ODPS-")) {
        fuxiJobErrorMessage.finalErrorMsg = msg;
      } else if (msg.startsWith(prefixUnretryableException + "ODPS-")) {
        fuxiJobErrorMessage.finalErrorMsg = msg.substring(prefixUnretryableException.length());
      } else if (!StringUtil.isNullOrEmpty(cause)) {
        fuxiJobErrorMessage.finalErrorMsg = getErrorMessageByCause(cause);
      } else {
        fuxiJobErrorMessage.finalErrorMsg = SYSTEM_INTERNAL_ERROR + msg;
      }
    } else if (!StringUtil.isNullOrEmpty(cause)) {
      fuxiJobErrorMessage.finalErrorMsg = getErrorMessageByCause(cause);
    } else {
      logger.logError("GetFuxiJobErrorMessage NoErrorMessageInJobStatus");
      fuxiJobErrorMessage.finalErrorMsg =
          SYSTEM_INTERNAL_ERROR + "fuxi job failed but no error message";
    }
    return fuxiJobErrorMessage;
  }

  public static class FuxiJobErrorMessage {
    FuxiJobErrorMessage(String finalErrorMsg) {
      this.finalErrorMsg = finalErrorMsg;
    }

    FuxiJobErrorMessage() {
    }

    /**
     * Stays true unless the unretryable runtime prefix was seen.
     */
    public boolean isRuntimeRetryableError = true;
    public String finalErrorMsg;
  }

  /**
   * Looked up by exact cause string; the static block below fills it once at class load, and it is
   * only read afterwards.
   */
  private static Map<String, String> jobFailCause2ErrorCode = new LinkedHashMap<String, String>();

  static {
    jobFailCause2ErrorCode.put("TempFileSizeExceeded", "ODPS-0123144: fuxi job failed - ");
    jobFailCause2ErrorCode.put("WorkerTimeout", "ODPS-0123144: fuxi job failed - ");
  }

  /**
   * Returns a prefix that callers join with more text, e.g. TempFileSizeExceeded maps to the
   * ODPS-0123144 prefix, and any other cause to the internal-error prefix.
   */
  private static String getErrorCodeByCause(String cause) {
    String errorCode = jobFailCause2ErrorCode.get(cause);
    if (errorCode != null) {
      return errorCode;
    }
    return SYSTEM_INTERNAL_ERROR;
  }

  private static String getErrorMessageByCause(String cause) {
    // A cause already carrying an ODPS- code is returned unchanged, before any errCode search.
    if (cause.startsWith("ODPS-")) {
      return cause;
    }
    if (cause.contains("errCode:252")) {
      return "ODPS-0123144: Fuxi job failed - " + cause +
             ", usually caused by bad udf performance.";
    } else if (cause.contains("errCode:6")) {
      return "ODPS-0123144: Fuxi job failed - " + cause +
             ", maybe caused by jvm crash, please check your java udf/udaf/udtf.";
    } else if (cause.contains("errCode:9")) {
      return "ODPS-0123144: Fuxi job failed - " + cause +
             ", usually caused by OOM(out of memory).";
    } else {
      // An unmatched cause such as "X" becomes the internal-error prefix followed by "fuxi job
      // failed, caused by: X".
      return getErrorCodeByCause(cause) + "fuxi job failed, caused by: " + cause;
    }
  }
}
