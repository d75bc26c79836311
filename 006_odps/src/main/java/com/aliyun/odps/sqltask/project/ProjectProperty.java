package com.aliyun.odps.sqltask.project;

/**
 * One known project property; catelog is set from the catalog it is listed under.
 */
public class ProjectProperty {
  public String Name;
  /**
   * Spelled as it stands. Holds the ProjectProperiesConfig key that this property is listed under.
   */
  public String catelog;
}
