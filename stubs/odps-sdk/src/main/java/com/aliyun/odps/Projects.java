/* Stand-in for the service SDK's project collection: the folders of the local warehouse. */
package com.aliyun.odps;

import java.nio.file.Files;

public class Projects {

  private final Odps odps;

  Projects(Odps odps) {
    this.odps = odps;
  }

  public Project get() throws OdpsException {
    return get(odps.getDefaultProject());
  }

  public Project get(String name) throws OdpsException {
    Warehouse.projectDir(name);
    return new Project(odps, name);
  }

  public boolean exists(String name) throws OdpsException {
    return Files.isDirectory(Warehouse.projectDir(name));
  }
}
