/*
 * JAXB reads an instance's task results into this model. The Tasks wrapper holds one Task element
 * per task, and each Task carries its Type attribute, its Name and a Result. The Result keeps its
 * Format attribute and its text content as they arrive.
 */
package com.aliyun.openservices.odps.jobs.internal;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * The results of an instance's tasks:
 * &lt;Instance&gt;&lt;Tasks&gt;&lt;Task&gt;&lt;Name/&gt;&lt;Result/&gt;&lt;/Task&gt;...
 */
@XmlRootElement(name = "Instance")
public class JobInstanceResultModel {

  public static class TaskResult {

    @XmlAttribute(name = "Type")
    public String type;

    @XmlElement(name = "Name")
    public String name;

    @XmlElement(name = "Result")
    public Result result = new Result();
  }

  public static class Result {

    @XmlAttribute(name = "Format")
    public String format;

    /**
     * Starts empty, and result is created up front, so getString yields "" rather than null when a
     * Task element has no Result.
     */
    @XmlValue
    public String text = "";

    public String getString() {
      return text;
    }
  }

  @XmlElementWrapper(name = "Tasks")
  @XmlElement(name = "Task")
  public List<TaskResult> taskResults = new ArrayList<TaskResult>();
}
