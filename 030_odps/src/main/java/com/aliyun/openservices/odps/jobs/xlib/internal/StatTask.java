package com.aliyun.openservices.odps.jobs.xlib.internal;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An XLib task run by the statistics runner.
 */
@XmlRootElement(name = "Stat")
public class StatTask extends XLibTask {

  /**
   * Used by JAXB when reading a job's task list.
   */
  StatTask() {
  }

  public StatTask(String name) {
    super(name);
  }
}
