/* Stand-in for the service SDK's answer to a streaming write: the id given to the written pack. */
package com.aliyun.odps.datahub;

public class WriteResult {

  private final String packId;

  WriteResult(String packId) {
    this.packId = packId;
  }

  public String getPackId() {
    return packId;
  }
}
