/*
 * An OdpsSqlTaskException carrying only a message, whose error source is always the security
 * module.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.sqltask.contract.SqlTaskModules;

public class AuthenticationException extends OdpsSqlTaskException {
  public AuthenticationException(String msg) {
    super(msg);
  }

  @Override
  public SqlTaskModules getErrorSource() {
    return SqlTaskModules.SECURITY;
  }
}
