package com.aliyun.openservices.odps;

import com.aliyun.openservices.odps.common.utils.CodingUtils;

/**
 * Base of the objects that live in a project (jobs, instances, volumes, users).
 */
public abstract class ProjectEntity {

  private Project project;

  /**
   * Every entity is bound to one non-null project, and there is no setter to change it.
   */
  protected ProjectEntity(Project project) {
    CodingUtils.assertParameterNotNull(project, "project");
    this.project = project;
  }

  public Project getProject() {
    return project;
  }
}
