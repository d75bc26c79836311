/* Stand-in for the service SDK's project handle: a name in the local warehouse and its security manager. */
package com.aliyun.odps;

import com.aliyun.odps.security.SecurityManager;

public class Project {

  private final Odps odps;
  private final String name;

  Project(Odps odps, String name) {
    this.odps = odps;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public SecurityManager getSecurityManager() {
    return new SecurityManager(odps, name);
  }

  @Override
  public String toString() {
    return name;
  }
}
