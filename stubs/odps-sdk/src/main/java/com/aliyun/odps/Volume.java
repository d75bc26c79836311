/* Stand-in for the service SDK's volume (a project's file store): a folder of the local warehouse. */
package com.aliyun.odps;

public class Volume {

  public enum Type {
    OLD, NEW, EXTERNAL
  }

  private final String project;
  private final String name;

  Volume(String project, String name) {
    this.project = project;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getProject() {
    return project;
  }
}
