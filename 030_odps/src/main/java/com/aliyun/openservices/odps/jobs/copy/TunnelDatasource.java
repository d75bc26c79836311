package com.aliyun.openservices.odps.jobs.copy;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The tunnel end of a copy: the source of an IMPORT, the destination of an EXPORT.
 */
@XmlRootElement(name = "Tunnel")
public class TunnelDatasource extends Datasource {

  TunnelDatasource() {
  }

  public TunnelDatasource(Direction direction, String project, String table, String partition) {
    // Any direction but IMPORT, null included, makes this end the Destination.
    super(direction == Direction.IMPORT ? "Source" : "Destination", project, table, partition);
  }
}
