/*
 * JAXB form of an Instance status response. It holds the overall Status plus TaskStatus entries
 * read from Task elements under Tasks, and the task list starts empty.
 */
package com.aliyun.openservices.odps.jobs.internal;

import com.aliyun.openservices.odps.jobs.TaskStatus;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Instance")
public class JobInstanceTaskStatusModel {

  @XmlElement(name = "Status")
  public String status;

  @XmlElementWrapper(name = "Tasks")
  @XmlElement(name = "Task")
  public List<TaskStatus> tasks = new ArrayList<TaskStatus>();
}
