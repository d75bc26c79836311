/*
 * Binds a Partition XML element to its Column children in document order. The list starts empty
 * rather than null, so a partition with no columns reads as an empty list.
 */
package com.aliyun.openservices.odps.tables.internal;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Partition")
public class Partition {

  @XmlElement(name = "Column")
  private List<Column> column = new ArrayList<Column>();

  public List<Column> getColumn() {
    return column;
  }

}
