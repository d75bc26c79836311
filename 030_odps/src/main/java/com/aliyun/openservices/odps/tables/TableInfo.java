package com.aliyun.openservices.odps.tables;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A table as a table listing names it.
 */
@XmlRootElement(name = "Table")
public class TableInfo {

  /**
   * Only the name is read; other elements of a listed table are ignored.
   */
  @XmlElement(name = "Name")
  private String name;

  public String getName() {
    return name;
  }
}
