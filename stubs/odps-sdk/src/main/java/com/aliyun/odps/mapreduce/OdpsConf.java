/*
 * Stand-in for the old MapReduce API's client settings: endpoint, project and priority. The local
 * host reads the default project from the system property odps.project.name (else "local").
 */
package com.aliyun.odps.mapreduce;

public class OdpsConf {

  private static final OdpsConf INSTANCE = new OdpsConf();

  private String endpoint;
  private String projName = System.getProperty("odps.project.name", "local");
  private int priority = Integer.getInteger("odps.instance.priority", 9);

  public static OdpsConf getInstance() {
    return INSTANCE;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public String getProjName() {
    return projName;
  }

  public void setProjName(String projName) {
    this.projName = projName;
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }
}
