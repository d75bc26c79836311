/*
 * Marshalled as an XLib element: the inherited Name and Config come first, then Method and
 * Properties. Field access makes JAXB write both fields directly, and each stays null until its
 * setter runs.
 */
package com.aliyun.openservices.odps.jobs.xlib.internal;

import com.aliyun.openservices.odps.jobs.Task;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A task of the XLib library: the method to run and its properties.
 */
@XmlRootElement(name = "XLib")
@XmlAccessorType(XmlAccessType.FIELD)
public class XLibTask extends Task {

  @XmlElement(name = "Method")
  private String method;

  @XmlElement(name = "Properties")
  private XLibProperties properties;

  /**
   * Package-private no-argument constructor for JAXB when a task is read back.
   */
  XLibTask() {
  }

  public XLibTask(String name) {
    super(name);
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public void setProperties(XLibProperties properties) {
    this.properties = properties;
  }
}
