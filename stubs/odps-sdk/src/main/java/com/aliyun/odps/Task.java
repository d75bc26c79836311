/*
 * Stand-in for the service SDK's task: a named unit of work submitted in an Instance. The local
 * service stand-in runs a task through run(); task types it cannot run fail with a message.
 */
package com.aliyun.odps;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Task {

  /** A name/value setting of a task. */
  public static class Property {
    private final String name;
    private final String value;

    public Property(String name, String value) {
      this.name = name;
      this.value = value;
    }

    public String getName() {
      return name;
    }

    public String getValue() {
      return value;
    }
  }

  /** An ordered list of task settings. */
  public static class Properties implements Iterable<Property> {
    private final java.util.List<Property> list = new java.util.ArrayList<>();

    public void addProperty(Property p) {
      list.add(p);
    }

    public java.util.Iterator<Property> iterator() {
      return list.iterator();
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      for (Property p : list) {
        sb.append(p.getName()).append('=').append(p.getValue()).append('\n');
      }
      return sb.toString();
    }
  }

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
   * task fails. Task types that only the service can run fail here.
   */
  protected String run(Odps odps, Instance instance) throws OdpsException {
    throw new OdpsException("Task type " + getClass().getSimpleName()
                            + " is not run by the local service stand-in");
  }
}
