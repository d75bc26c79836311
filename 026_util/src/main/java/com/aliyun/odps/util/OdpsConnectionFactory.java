package com.aliyun.odps.util;

import com.aliyun.odps.mapreduce.OdpsConf;
import com.aliyun.openservices.odps.Account;
import com.aliyun.openservices.odps.ODPSConnection;

/**
 * The old client's connection for job drivers: the endpoint set on {@link OdpsConf} (else the
 * system property odps.endpoint), the account from the system properties odps.access.id and
 * odps.access.key.
 */
public class OdpsConnectionFactory {

  public static ODPSConnection getODPSConnection() {
    String endpoint = OdpsConf.getInstance().getEndpoint();
    // An empty endpoint counts as unset. If the property is unset too, the endpoint is null.
    if (endpoint == null || endpoint.isEmpty()) {
      endpoint = System.getProperty("odps.endpoint");
    }
    // An unset access property is passed on as null.
    Account account = new Account("aliyun", System.getProperty("odps.access.id"),
                                  System.getProperty("odps.access.key"));
    return new ODPSConnection(endpoint, account);
  }
}
