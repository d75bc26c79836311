/* Stand-in for the service SDK's resource (file, jar, table... that jobs use) of a project. */
package com.aliyun.odps;

import java.util.Date;

public class Resource {

  public enum Type {
    FILE, JAR, PY, ARCHIVE, TABLE, VOLUMEFILE, VOLUMEARCHIVE, UNKNOWN
  }

  private String name;
  private String comment;
  private String project;
  private Type type;
  Date createdTime;
  Date lastModifiedTime;

  public Resource() {
    this(Type.FILE);
  }

  protected Resource(Type type) {
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getProject() {
    return project;
  }

  void setProject(String project) {
    this.project = project;
  }

  public Type getType() {
    return type;
  }

  void setType(Type type) {
    this.type = type;
  }

  public String getOwner() {
    return System.getProperty("user.name");
  }

  public Date getCreatedTime() {
    return createdTime;
  }

  public Date getLastModifiedTime() {
    return lastModifiedTime;
  }

  /** What the resource points at, kept in the warehouse (a table resource's table). */
  String getTarget() {
    return "";
  }
}
