/*
 * Unmarshals one page of a partition listing, made of Partition entries plus a Marker and a
 * MaxItems value, and can render each partition as a text spec. getPartitions walks the parsed
 * Partition and Column objects to build the strings. The other getters expose the raw page.
 */
package com.aliyun.openservices.odps.tables.internal;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Partitions")
public class Partitions {

  @XmlElement(name = "Partition")
  private List<Partition> partition = new LinkedList<Partition>();

  @XmlElement(name = "Marker")
  private String marker;

  @XmlElement(name = "MaxItems")
  private Integer maxItems;

  /**
   * Builds one string per partition by joining its columns as name='value' with commas. For
   * example, columns region=cn and hr=08 give region='cn',hr='08'.
   */
  public List<String> getPartitions() {
    List<String> partitionList = new LinkedList<String>();
    for (Partition p : partition) {
      StringBuilder sb = new StringBuilder();
      for (Column c : p.getColumn()) {
        sb.append(c.getColumnName()).append("=").append("'").append(c.getColumnValue()).append("',");
      }
      String partitionStr = sb.toString();
      // This step needs at least one column. With none, the builder is empty, lastIndexOf returns
      // -1, and substring throws StringIndexOutOfBoundsException.
      partitionList.add(partitionStr.substring(0, partitionStr.lastIndexOf(","))); // Trim the last comma
    }
    return partitionList;
  }

  public List<Partition> getPartition() {
    return partition;
  }

  public String getMarker() {
    return marker;
  }

  public Integer getMaxItems() {
    return maxItems;
  }

}
