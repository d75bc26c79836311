/*
 * Stand-in for the service SDK's client entry point. It keeps the account, endpoint and default
 * project; its collections (tables, instances, resources...) work on the local warehouse (see
 * Warehouse), not on a remote service.
 */
package com.aliyun.odps;

import com.aliyun.odps.account.Account;

public class Odps {

  private Account account;
  private String endpoint;
  private String defaultProject;
  private String userAgent;
  private String logViewHost;

  public Odps(Account account) {
    this.account = account;
  }

  public Account getAccount() {
    return account;
  }

  public void setAccount(Account account) {
    this.account = account;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public String getDefaultProject() {
    return defaultProject;
  }

  public void setDefaultProject(String defaultProject) {
    this.defaultProject = defaultProject;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public String getLogViewHost() {
    return logViewHost;
  }

  public void setLogViewHost(String logViewHost) {
    this.logViewHost = logViewHost;
  }

  public Tables tables() {
    return new Tables(this);
  }

  public Instances instances() {
    return new Instances(this);
  }

  public Projects projects() {
    return new Projects(this);
  }

  public LogView logview() {
    return new LogView(this);
  }

  @Override
  public Odps clone() {
    Odps o = new Odps(account);
    o.endpoint = endpoint;
    o.defaultProject = defaultProject;
    o.userAgent = userAgent;
    o.logViewHost = logViewHost;
    return o;
  }

  @Override
  public String toString() {
    return "Odps(" + endpoint + ", " + defaultProject + ")";
  }
}
