/*
 * Classifies a compile failure by its message: a message containing the physical plan generation
 * failure phrase is reported as an optimizer error, and any other as a compiler error.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.sqltask.contract.SqlTaskModules;

public class CompileErrorException extends OdpsSqlTaskException {
  public CompileErrorException(String errorMsg) {
    super(errorMsg);
  }

  @Override
  public SqlTaskModules getErrorSource() {
    String message = getMessage();
    SqlTaskModules errorSource;
    if (message.contains("physical plan generation failed")) {
      errorSource = SqlTaskModules.OPTIMIZER;
    } else {
      errorSource = SqlTaskModules.COMPILER;
    }
    return errorSource;
  }
}
