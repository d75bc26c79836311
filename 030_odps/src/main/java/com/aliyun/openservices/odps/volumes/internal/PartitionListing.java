package com.aliyun.openservices.odps.volumes.internal;

import com.aliyun.openservices.odps.volumes.PartitionInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page of a volume's partitions; a non-empty marker asks for the next page.
 */
@XmlRootElement(name = "Partitions")
public class PartitionListing {

  @XmlElement(name = "Partition")
  private List<PartitionInfo> partitions = new ArrayList<PartitionInfo>();

  @XmlElement(name = "Marker")
  private String marker;

  public List<PartitionInfo> getPartitions() {
    return partitions;
  }

  public String getMarker() {
    return marker;
  }
}
