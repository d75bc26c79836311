/*
 * Receives one page of a table listing that JAXB unmarshals from a Tables element. The page holds
 * the Table entries as TableInfo objects plus the Marker and MaxItems values sent with it.
 */
package com.aliyun.openservices.odps.tables.internal;

import com.aliyun.openservices.odps.tables.TableInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Tables")
public class TableListing {

  @XmlElement(name = "Table")
  private List<TableInfo> tables = new ArrayList<TableInfo>();

  @XmlElement(name = "Marker")
  private String marker;

  @XmlElement(name = "MaxItems")
  private Integer maxItems;

  public List<TableInfo> getTables() {
    return tables;
  }

  public String getMarker() {
    return marker;
  }

  public Integer getMaxItems() {
    return maxItems;
  }
}
