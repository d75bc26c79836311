/*
 * Log element whose Format attribute maps to format and whose text content maps to text.
 */
package com.aliyun.openservices.odps.jobs.internal;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "Log")
public class TaskLog {

  @XmlAttribute(name = "Format")
  public String format;

  @XmlValue
  public String text;
}
