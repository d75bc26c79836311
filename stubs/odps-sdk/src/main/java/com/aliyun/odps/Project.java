/* Stand-in for the service SDK's project handle; a project is a folder of the local warehouse. */
package com.aliyun.odps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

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

  /** Projects of the local warehouse carry no comment. */
  public String getComment() {
    return null;
  }

  public Map<String, String> getProperties() {
    return new LinkedHashMap<>();
  }

  public Map<String, String> getExtendedProperties() {
    return new LinkedHashMap<>();
  }

  /** The local tunnel is served by the same stand-in as the rest of the service. */
  public String getTunnelEndpoint() {
    return odps.getEndpoint();
  }

  public void reload() throws OdpsException {
    if (!Files.isDirectory(Warehouse.projectDir(name))) {
      throw new NoSuchObjectException("Project not found: " + name);
    }
  }

  public SecurityManager getSecurityManager() {
    return new SecurityManager(odps, name);
  }

  @Override
  public String toString() {
    return name;
  }
}
