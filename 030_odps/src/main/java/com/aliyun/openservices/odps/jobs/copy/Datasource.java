package com.aliyun.openservices.odps.jobs.copy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One end of a copy: its role (Source or Destination) and the table it reads or writes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Datasource {

  /**
   * "Source" or "Destination", written as an attribute, not an element.
   */
  @XmlAttribute(name = "Type")
  private String type;

  @XmlElement(name = "Project")
  private String project;

  @XmlElement(name = "Table")
  private String table;

  /**
   * A null partition is left out of the XML.
   */
  @XmlElement(name = "Partition")
  private String partition;

  /**
   * Used by JAXB when reading.
   */
  Datasource() {
  }

  protected Datasource(String type, String project, String table, String partition) {
    this.type = type;
    this.project = project;
    this.table = table;
    this.partition = partition;
  }
}
