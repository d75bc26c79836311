/* Stand-in for the service SDK's project handle; a project is a folder of the local warehouse. */
package com.aliyun.odps;

import java.nio.file.Path;
import java.util.Date;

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

  public String getOwner() {
    return System.getProperty("user.name");
  }

  private Path dir() {
    try {
      return Warehouse.projectDir(name);
    } catch (OdpsException e) {
      throw new ReloadException(e);
    }
  }

  public Date getCreatedTime() {
    return new Date(Warehouse.modified(dir()));
  }

  public Date getLastModifiedTime() {
    return new Date(Warehouse.modified(dir()));
  }

  public SecurityManager getSecurityManager() {
    return new SecurityManager(odps, name);
  }

  @Override
  public String toString() {
    return name;
  }
}
