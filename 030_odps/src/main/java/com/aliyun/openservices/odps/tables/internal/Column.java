/*
 * Holds one name/value pair that JAXB reads from the Name and Value attributes of a Column
 * element. There are no setters, so both fields are filled only by unmarshalling.
 */
package com.aliyun.openservices.odps.tables.internal;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Column")
public class Column {

  @XmlAttribute(name = "Name")
  private String columnName;

  @XmlAttribute(name = "Value")
  private String columnValue;

  public String getColumnName() {
    return columnName;
  }

  public String getColumnValue() {
    return columnValue;
  }
}
