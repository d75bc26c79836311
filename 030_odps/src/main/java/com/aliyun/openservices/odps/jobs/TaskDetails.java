package com.aliyun.openservices.odps.jobs;

import java.util.Date;

/**
 * The detail text of a task, kept as the service returned it, with the instance's times and owner
 * from the response headers.
 */
public class TaskDetails {

  /**
   * The raw body text, kept unparsed. Each field stays null until its setter is called.
   */
  private String value;
  private Date startTime;
  private Date endTime;
  private String owner;

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }
}
