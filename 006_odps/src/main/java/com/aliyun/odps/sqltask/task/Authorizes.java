/*
 * Public-field holder for two scopes and the required read and write privileges.
 */
package com.aliyun.odps.sqltask.task;

import java.util.List;

class Authorizes {
  public Scope scope;
  public Scope associated;
  public List<String> readRequiredPriv;
  public List<String> writeRequiredPriv;
}
