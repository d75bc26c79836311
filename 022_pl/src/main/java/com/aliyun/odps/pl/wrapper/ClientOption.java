package com.aliyun.odps.pl.wrapper;

/**
 * Plain holder of connection settings; fields stay public and mutable. ODPSCMD omits the matching
 * command-line flag for any null user, password, project or endpoint.
 */
public class ClientOption {
  public String userName;
  public String password;
  public String serviceName;
  /**
   * DEClient passes it to deloader and also splits the export file with it after normalization.
   */
  public String columnDelimiter;
  public String nullIndicator;
  public String clientPath;
  public String projectName;
  public String endPoint;

  /**
   * create a clientOption with given parameters
   *
   * @param userName user name
   * @param password cleartext password
   * @param clientPath odps client path
   * @param serviceName service name
   * @param columnDelimiter column delimiter
   * @param nullIndicator null indicator
   * @param projectName project to use
   * @param endPoint odps service endpoint address
   */
  public ClientOption(String userName, String password,
      String clientPath, String serviceName, String columnDelimiter,
      String nullIndicator, String projectName, String endPoint) {

    this.userName = userName;
    this.password = password;
    this.serviceName = serviceName;
    this.columnDelimiter = columnDelimiter;
    this.nullIndicator = nullIndicator;
    this.clientPath = clientPath;
    this.projectName = projectName;
    this.endPoint = endPoint;
  }
}
