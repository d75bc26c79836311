package com.aliyun.openservices.odps.jobs;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Lineage task as it is read back in a job's task list.
 */
@XmlRootElement(name = "Lineage")
public class LineageTask extends Task {

  /**
   * Not public, so code outside the package cannot create one; JAXB builds it when a job is read.
   */
  LineageTask() {
  }
}
