/*
 * Stand-in for the service SDK's MapReduce session state: the client connection a job driver runs
 * with. The console sets it up on the service; here getOdps() defaults to a client of the local
 * warehouse whose default project is the system property odps.project.name (else "local").
 */
package com.aliyun.odps.mapred.conf;

import com.aliyun.odps.Odps;
import com.aliyun.odps.account.AliyunAccount;

public class SessionState {

  private static final ThreadLocal<SessionState> STATE = ThreadLocal.withInitial(SessionState::new);

  private Odps odps;
  private JobConf defaultJob = new JobConf();
  private boolean localRun;

  public static SessionState get() {
    return STATE.get();
  }

  public Odps getOdps() {
    if (odps == null) {
      odps = new Odps(new AliyunAccount("", ""));
      odps.setDefaultProject(System.getProperty("odps.project.name", "local"));
    }
    return odps;
  }

  public void setOdps(Odps odps) {
    this.odps = odps;
  }

  public JobConf getDefaultJob() {
    return defaultJob;
  }

  public void setDefaultJob(JobConf defaultJob) {
    this.defaultJob = defaultJob;
  }

  public boolean isLocalRun() {
    return localRun;
  }

  public void setLocalRun(boolean localRun) {
    this.localRun = localRun;
  }
}
