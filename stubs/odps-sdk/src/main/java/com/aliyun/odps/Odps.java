/*
 * Stand-in for the service SDK's client entry point. It keeps the account, endpoint and default
 * project; its collections (tables, instances, resources...) work on the local warehouse (see
 * Warehouse), not on a remote service.
 */
package com.aliyun.odps;

import com.aliyun.odps.account.Account;
import com.aliyun.odps.rest.RestClient;

public class Odps {

  private Account account;
  private String endpoint;
  private String defaultProject;
  private String userAgent;
  private String logViewHost;
  private final RestClient restClient = new RestClient(null);

  public Odps(Account account) {
    this.account = account;
  }

  public Account getAccount() {
    return account;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
    restClient.setEndpoint(endpoint);
  }

  public RestClient getRestClient() {
    return restClient;
  }

  public String getDefaultProject() {
    return defaultProject;
  }

  public void setDefaultProject(String defaultProject) {
    this.defaultProject = defaultProject;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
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

  public Resources resources() {
    return new Resources(this);
  }

  public Functions functions() {
    return new Functions(this);
  }

  public Volumes volumes() {
    return new Volumes(this);
  }

  public LogView logview() {
    return new LogView();
  }

  @Override
  public String toString() {
    return "Odps(" + endpoint + ", " + defaultProject + ")";
  }
}
