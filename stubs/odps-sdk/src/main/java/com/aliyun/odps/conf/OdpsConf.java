/*
 * Stand-in for the service SDK's client settings under the conf package: the same endpoint and
 * project as the old MapReduce API's com.aliyun.odps.mapreduce.OdpsConf, which it reads and sets.
 */
package com.aliyun.odps.conf;

public class OdpsConf {

  private static final OdpsConf INSTANCE = new OdpsConf();

  public static OdpsConf getInstance() {
    return INSTANCE;
  }

  private static com.aliyun.odps.mapreduce.OdpsConf conf() {
    return com.aliyun.odps.mapreduce.OdpsConf.getInstance();
  }

  public String getEndpoint() {
    return conf().getEndpoint();
  }

  public void setEndpoint(String endpoint) {
    conf().setEndpoint(endpoint);
  }

  public String getProjName() {
    return conf().getProjName();
  }

  public void setProjName(String projName) {
    conf().setProjName(projName);
  }
}
