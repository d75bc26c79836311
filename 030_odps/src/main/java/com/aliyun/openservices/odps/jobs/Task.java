package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.common.utils.CodingUtils;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the tasks of a job. Each task is written with its Name and Config first, then the
 * elements of its own type.
 */
public abstract class Task {

  @XmlElement(name = "Name")
  private String name;

  /**
   * Starts as an empty config, so a new task writes a Config element without one being set.
   */
  @XmlElement(name = "Config")
  private TaskConfig config = new TaskConfig();

  protected Task() {
  }

  protected Task(String name) {
    // A task needs a non-empty name; the no-argument constructor serves JAXB reading.
    CodingUtils.assertStringNotNullOrEmpty(name, "name");
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public TaskConfig getConfig() {
    return config;
  }

  @XmlTransient // the field is the one written
  public void setConfig(TaskConfig config) {
    this.config = config;
  }
}
