/*
 * Stand-in for the service SDK's task: a named unit of work submitted in an Instance. The local
 * service stand-in runs a task through run(); task types it cannot run fail with a message.
 */
package com.aliyun.odps;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Task {

  private String name;
  private String comment;
  private final Map<String, String> properties = new LinkedHashMap<>();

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

  public void setProperty(String key, String value) {
    properties.put(key, value);
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  /** The text the task carries (a query, a job description...), recorded on the instance. */
  public String getCommandText() {
    return "";
  }

  /**
   * Runs the task on the local service stand-in and returns its result text, or throws when the
   * task fails.
   */
  protected String run(Odps odps, Instance instance) throws OdpsException {
    throw new OdpsException("Task type " + getClass().getSimpleName()
                            + " is not run by the local service stand-in");
  }
}
