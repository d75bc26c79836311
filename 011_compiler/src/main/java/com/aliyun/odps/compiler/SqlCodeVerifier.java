/*
 * Verifies generated SQL by compiling it again as SQL and checking that the compile gives back the
 * same text. initialize must supply the context before verify, error or log run, since all of them
 * read it. verify returns false when the nested compile fails or its output differs. When the
 * output differs, it also stores the regenerated SQL in the caller's output under "verify.sql".
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CodeOutput;
import com.aliyun.odps.compiler.compiler.CodeVerifier;
import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.compiler.CompilerOutput;
import com.aliyun.odps.compiler.compiler.StringCompilerInput;
import com.aliyun.odps.compiler.log.CompilerLogItem;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.log.TokenPosition;

public class SqlCodeVerifier implements CodeVerifier {

  CompilerContext context;

  @Override
  public void initialize(CompilerContext context) {
    this.context = context;
  }

  @Override
  public String getInputFormat() {
    return "sql";
  }

  @Override
  public String getOutputFormat() {
    return "verify.sql";
  }

  @Override
  public boolean verify(String name, CodeOutput code, CompilerOutput output) {
    int verificationResult = 0;

    // The code output must be a StringCodeOutput, or the cast throws ClassCastException.
    String sqlCode = ((StringCodeOutput) code).getCode();
    SimpleCompilerOutput verificationSqlOutput = new SimpleCompilerOutput();
    // The nested command copies the context's command and then reads this SQL under the given
    // name. It writes into a private SimpleCompilerOutput, with verification switched off,
    // step-by-step on and no macros.
    CompileCommand cmd = new CompileCommand(context.getCompileCommand())
        .setInput(new StringCompilerInput(name, sqlCode))
        .setFormat(getInputFormat())
        .setOutput(verificationSqlOutput)
        .setVerificationRequired(false)
        .setStepByStep(true)
        .setMacros(null);
    Logger verificationLogger = new Logger() {

      @Override
      public void log(LogItem item) {
        // An error (a severity below WARNING's) aborts the nested compile with an exception
        // instead of logging it.
        if (item.getLevel().getSeverity() < LogLevel.WARNING.getSeverity()) {
          throw new RuntimeException(
              "compilation error in verification code: " + item.getMessageKey()
              + "; pos: " + item.getPos());
        }
      }

      @Override
      public void log(LogItemGroup e) {
        // Items are checked in order, so the first error in a group throws and the rest are not
        // looked at.
        for (LogItem logItem : e.getItems()) {
          log(logItem);
        }
      }
    };

    verificationResult = cmd.run(verificationLogger);
    if (verificationResult != 0) {
      return false;
    }

    CodeOutput verificationCodeOutput = verificationSqlOutput.getCodeOutput(getInputFormat());
    String verificationSql = ((StringCodeOutput) verificationCodeOutput).getCode();
    // Exact string comparison: any difference, even in whitespace, counts as a failed
    // verification.
    if (!sqlCode.equals(verificationSql)) {
      output.addOutput(getOutputFormat(), new StringCodeOutput(getOutputFormat(), verificationSql));
      return false;
    }

    return true;
  }

  void error(String key, Object... params) {
    log(LogLevel.ERROR, key, params);
  }

  void log(LogLevel level, String key, Object... params) {
    // Log items carry a dummy position and the source name "Compiler".
    context.getLogger().log(new CompilerLogItem(
        level, TokenPosition.DUMMY, "Compiler", key, params));
  }
}
