/*
 * Keeps projects for a DdlOdps and hands every new project the same resource base directory.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Projects;

public class DdlProjects extends MapEntityContainer<Project> implements Projects {

  final String resourceBaseDir;

  public DdlProjects(DdlOdps odps, String resourceBaseDir) {
    super(odps);
    this.resourceBaseDir = resourceBaseDir;
  }

  /**
   * Building the project scans its resources directory, then super.create registers it.
   */
  @Override
  public DdlProject create(String name) {
    DdlProject project = new DdlProject((DdlOdps) odps, name, resourceBaseDir);
    super.create(project);
    return project;
  }

}
