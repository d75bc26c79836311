/*
 * Stand-in for the service SDK's Cupid session: the current settings and a service client made
 * from them (odps.access.id, odps.access.key, odps.end.point, odps.project.name).
 */
package com.aliyun.odps.cupid;

import com.aliyun.odps.Odps;
import com.aliyun.odps.account.AliyunAccount;

public class CupidSession {

  private static volatile CupidSession current;

  private final CupidConf conf;
  private final Odps odps;

  private CupidSession(CupidConf conf) {
    this.conf = conf;
    odps = new Odps(new AliyunAccount(conf.get("odps.access.id"), conf.get("odps.access.key")));
    odps.setEndpoint(conf.get("odps.end.point"));
    odps.setDefaultProject(conf.get("odps.project.name"));
  }

  public static void setConf(CupidConf conf) {
    current = new CupidSession(conf);
  }

  /** The session of the settings last set; null before any. */
  public static CupidSession get() {
    return current;
  }

  public CupidConf getConf() {
    return conf;
  }

  public Odps odps() {
    return odps;
  }
}
