/*
 * Wraps a parser response as the compile result and turns its collected diagnostics into side
 * effects. handleErrorsAndWarnings publishes warnings to the native task connector and the query
 * context before it checks for errors. Because of that order, warnings are recorded even when the
 * compile then fails with an exception.
 */
package com.aliyun.odps.sqltask.contract;

import com.aliyun.odps.compiler.OdpsTaskDriver;
import com.aliyun.odps.compiler.explain.StringUtil;
import com.aliyun.odps.sqltask.CompileErrorException;
import com.aliyun.odps.sqltask.OdpsCompilerWrapper;

import java.util.List;

public class CompileResult extends OdpsCompilerWrapper.ParseResponse {

  public OdpsTaskDriver jobPlan;
  public SqlTaskRequest sqlTaskRequest;

  public CompileResult(OdpsCompilerWrapper.ParseResponse parseResponse) {
    // The job plan and detail are copied only when the response carries a task driver; otherwise
    // both stay at their defaults, while the remaining fields are always copied.
    if (parseResponse.odpsTaskDriver != null) {
      this.jobPlan = parseResponse.odpsTaskDriver;
      this.detail = parseResponse.detail;
    }

    this.explainInfo = parseResponse.explainInfo;
    this.costInfo = parseResponse.costInfo;
    this.hasUserCode = parseResponse.hasUserCode;
    this.errorWarningListerer = parseResponse.errorWarningListerer;
    this.planSettings = parseResponse.planSettings;
  }

  public void handleErrorsAndWarnings() {
    Context context = Context.getInstance();
    if (this.errorWarningListerer.hasWarning) {
      List<String> warnings = this.errorWarningListerer.getWarnings();
      context.getDependencyFactory().getSqlTaskNativeConnector(context.getTaskPtr())
          .setWarnings(warnings);
      context.getQueryContext().setQueryCompileWarnings(warnings);
    }

    if (this.errorWarningListerer.hasError) {
      List<String> errors = this.errorWarningListerer.getErrors();
      // All error messages become a single exception message, one per line; for errors "a" and "b"
      // the message is "a\nb".
      String errorMsg = StringUtil.join("\n", errors);
      throw new CompileErrorException(errorMsg);
    }
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // Only detail and hasUserCode are printed, with a null detail shown as the text "null".
    sb.append("detail: " + toStringSafe(detail));
    sb.append("\nhasUserCode: " + hasUserCode);
    return sb.toString();
  }

  private String toStringSafe(Object obj) {
    return obj != null ? obj.toString() : "null";
  }

}
