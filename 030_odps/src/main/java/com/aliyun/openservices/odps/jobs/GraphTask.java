/*
 * Graph task whose only child is the "JobConf" element, bound straight from the jobConf field
 * under field access. No constructor sets jobConf, so it stays null until setJobConf is called.
 */
package com.aliyun.openservices.odps.jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"jobConf"})
@XmlRootElement(name = "Graph")
public class GraphTask extends Task {

  @XmlElement(name = "JobConf", required = true)
  protected MapReduceJobConf jobConf;

  GraphTask() {
  }

  public GraphTask(String taskName) {
    super(taskName);
  }

  public MapReduceJobConf getJobConf() {
    return this.jobConf;
  }

  public void setJobConf(MapReduceJobConf value) {
    this.jobConf = value;
  }
}
