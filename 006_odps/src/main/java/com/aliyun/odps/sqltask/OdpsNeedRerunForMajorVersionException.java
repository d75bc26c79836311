/*
 * Task exception recording a current and an expected major version, set once in the constructor.
 * getJsonResult serializes them as one JSON object through the nested holder class.
 */
package com.aliyun.odps.sqltask;

import java.io.Serializable;

public class OdpsNeedRerunForMajorVersionException extends OdpsSqlTaskException {

  private RerunForMajorVersion rerunForMajorVersion;

  public OdpsNeedRerunForMajorVersionException(String currentMajorVersion, String expectMajorVersion) {
    rerunForMajorVersion = new RerunForMajorVersion();
    rerunForMajorVersion.currentMajorVersion = currentMajorVersion;
    rerunForMajorVersion.expectMajorVersion = expectMajorVersion;
  }

  String getJsonResult() {
    return JsonHelper.create().toJson(rerunForMajorVersion);
  }

  static class RerunForMajorVersion implements Serializable {
    String currentMajorVersion;
    String expectMajorVersion;
  }

}
