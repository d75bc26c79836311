package com.aliyun.openservices.odps.tables;

import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.ProjectEntity;
import com.aliyun.openservices.odps.common.utils.CodingUtils;
import com.aliyun.openservices.odps.common.utils.PathBuilder;
import com.aliyun.openservices.odps.internal.ODPSConstants;

/**
 * A table of a project, at projects/&lt;project&gt;/tables/&lt;name&gt;.
 */
public class Table extends ProjectEntity {

  private String name;

  public Table(Project project, String name) {
    super(project);
    CodingUtils.assertStringNotNullOrEmpty(name, "name");
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getUriPath() {
    return new PathBuilder().append(getProject().getUriPath(), ODPSConstants.ODPS_TABLES_PATH,
                                    name).toString();
  }
}
