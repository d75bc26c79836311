/*
 * Produces one verifier for each supported data-job plan format. Each verifier must be initialized
 * with the compiler context and is then asked to verify named code outputs. A failure is reported
 * by logging an error item and returning false rather than by throwing.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CodeOutput;
import com.aliyun.odps.compiler.compiler.CodeVerifier;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.compiler.CompilerOutput;
import com.aliyun.odps.compiler.log.CompilerLogItem;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.TokenPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a generated data job (one verifier per plan format of DataJobCodeGen): every plan of
 * every task of the job must verify.
 */
public class LotCodeVerifier implements CodeVerifier {

  private final String format;
  /**
   * Set by initialize; verify uses it in its failure path, so initialize must run before verify.
   */
  CompilerContext context;

  LotCodeVerifier(String format) {
    this.format = format;
  }

  public static List<CodeVerifier> getVerifiers() {
    List<CodeVerifier> verifiers = new ArrayList<CodeVerifier>();
    for (String format : DataJobCodeGen.SUPPORTED_FORMATS) {
      verifiers.add(new LotCodeVerifier(format));
    }
    return verifiers;
  }

  @Override
  public void initialize(CompilerContext context) {
    this.context = context;
  }

  @Override
  public String getInputFormat() {
    return format;
  }

  @Override
  public String getOutputFormat() {
    // The output format is the input format with "verify." in front.
    return "verify." + format;
  }

  @Override
  public boolean verify(String name, CodeOutput code, CompilerOutput output) {
    // Any runtime exception counts as a failed check, including a ClassCastException when the
    // output is not a DataJobCodeOutput.
    try {
      ((DataJobCodeOutput) code).getCode().verify();
      return true;
    } catch (RuntimeException e) {
      context.getLogger().log(new CompilerLogItem(
          LogLevel.ERROR, TokenPosition.DUMMY, "Compiler", "lot.verification.failed", name,
          String.valueOf(e.getMessage())));
      return false;
    }
  }
}
