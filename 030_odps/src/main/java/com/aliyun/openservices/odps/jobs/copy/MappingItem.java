/*
 * JAXB writes a MappingItem element whose SourceColumn and DestColumn children come straight from
 * the fields. No accessors exist, so the values come from the constructor or from JAXB when an
 * item is read back.
 */
package com.aliyun.openservices.odps.jobs.copy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A column of the source copied to a column of the destination.
 */
@XmlRootElement(name = "MappingItem")
@XmlAccessorType(XmlAccessType.FIELD)
public class MappingItem {

  @XmlElement(name = "SourceColumn")
  private String sourceColumn;

  @XmlElement(name = "DestColumn")
  private String destColumn;

  /**
   * No-argument constructor for JAXB when it unmarshals an item.
   */
  MappingItem() {
  }

  public MappingItem(String sourceColumn, String destColumn) {
    this.sourceColumn = sourceColumn;
    this.destColumn = destColumn;
  }
}
