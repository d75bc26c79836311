/*
 * Copy task that JAXB writes as a "COPY" element. It holds a local data source, a tunnel data
 * source, a list of mapping items and a mode string. Callers fill these through the setters after
 * construction, and each setter replaces its field outright.
 */
package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.odps.jobs.copy.LocalDatasource;
import com.aliyun.openservices.odps.jobs.copy.MappingItem;
import com.aliyun.openservices.odps.jobs.copy.TunnelDatasource;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "COPY")
public class CopyTask extends Task {

  @XmlElement(name = "Local")
  private LocalDatasource local;

  @XmlElement(name = "Tunnel")
  private TunnelDatasource tunnel;

  @XmlElement(name = "MappingtItems")
  private List<MappingItem> mappingItems = new ArrayList<MappingItem>();

  @XmlElement(name = "Mode")
  private String mode;

  CopyTask() {
  }

  public CopyTask(String name) {
    super(name);
  }

  public void SetTunnelInfo(TunnelDatasource tunnel) {
    this.tunnel = tunnel;
  }

  public void setLocalInfo(LocalDatasource local) {
    this.local = local;
  }

  /**
   * Stores the caller's list object itself rather than a copy, so later changes to that list show
   * up here, and a null argument leaves mappingItems null.
   */
  public void setMappings(List<MappingItem> items) {
    this.mappingItems = items;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }
}
