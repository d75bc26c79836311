/* Stand-in for the service SDK's project collection; every project name is a folder of the local warehouse. */
package com.aliyun.odps;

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
}
