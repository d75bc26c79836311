package com.aliyun.openservices.odps.jobs;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A SQLPlan task as it is read back in a job's task list.
 */
@XmlRootElement(name = "SQLPlan")
public class SqlPlanTask extends Task {

  /**
   * JAXB builds this task through this constructor when a job's task list is read.
   */
  SqlPlanTask() {
  }
}
