/*
 * JAXB form of a DAG, holding a Comment and a RunMode string; DagXmlAdapter converts it to and
 * from Dag.
 */
package com.aliyun.openservices.odps.jobs.internal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DAG")
public class DagModel {

  @XmlElement(name = "Comment")
  public String comment;

  @XmlElement(name = "RunMode")
  public String runMode;
}
