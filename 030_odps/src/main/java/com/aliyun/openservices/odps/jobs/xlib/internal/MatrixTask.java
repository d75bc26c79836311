package com.aliyun.openservices.odps.jobs.xlib.internal;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An XLib task run by the matrix runner.
 */
@XmlRootElement(name = "Matrix")
public class MatrixTask extends XLibTask {

  /**
   * Used by JAXB when reading a job's task list.
   */
  MatrixTask() {
  }

  public MatrixTask(String name) {
    super(name);
  }
}
