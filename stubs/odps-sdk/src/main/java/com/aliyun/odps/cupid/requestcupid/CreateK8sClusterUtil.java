/*
 * Stand-in for the service SDK's Cupid cluster request: submits the cluster's task settings as an
 * instance of the session's project. The local service stand-in starts no cluster, so the
 * instance is recorded and ends FAILED with that message.
 */
package com.aliyun.odps.cupid.requestcupid;

import java.util.Map;

import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Task;
import com.aliyun.odps.cupid.CupidSession;

public class CreateK8sClusterUtil {

  static class CupidTask extends Task {
  }

  private CreateK8sClusterUtil() {
  }

  public static Instance submitCluster(Map<String, String> taskConf, CupidSession session) throws OdpsException {
    if (session == null) {
      throw new OdpsException("No Cupid session: set its conf first");
    }
    Task task = new CupidTask();
    task.setName("cupid_task");
    taskConf.forEach(task::setProperty);
    return session.odps().instances().create(task);
  }
}
