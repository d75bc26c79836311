/* Stand-in for the service SDK's log-view link builder: it points at the local record of the instance. */
package com.aliyun.odps;

public class LogView {

  LogView() {
  }

  public String generateLogView(Instance instance, long hours) throws OdpsException {
    return instance.recordFile().toUri().toString();
  }
}
