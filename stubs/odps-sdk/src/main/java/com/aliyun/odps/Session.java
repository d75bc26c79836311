/*
 * Stand-in for the service SDK's interactive query session: an instance that takes queries one
 * by one. On the local service stand-in each query runs as an SQLTask at once, and its result is
 * one SubQueryResponse (status 3 when it finished, 4 when it failed).
 */
package com.aliyun.odps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.aliyun.odps.data.SessionQueryResult;
import com.aliyun.odps.task.SQLTask;

public class Session {

  public static final int STATUS_FINISHED = 3;
  public static final int STATUS_FAILED = 4;

  /** The state of one query of a session, as the session reports it. */
  public static class SubQueryResponse {
    public Integer status;
    public String result;
    public String warnings;
    public Integer subQueryId;
  }

  private final Odps odps;
  private final Instance instance;
  private final Map<String, String> config;
  private int queries;

  private Session(Odps odps, Instance instance, Map<String, String> config) {
    this.odps = odps;
    this.instance = instance;
    this.config = config == null ? new HashMap<>() : config;
  }

  public static Session create(Odps odps, String name, String project, Map<String, String> config,
                               Long timeout, Integer priority) throws OdpsException {
    Job job = new Job();
    job.setName(name);
    if (priority != null) {
      job.setPriority(priority);
    }
    SQLTask open = new SQLTask();
    open.setName(name);
    open.setQuery("select 1");
    if (config != null) {
      config.forEach(open::setProperty);
    }
    job.addTask(open);
    return new Session(odps, odps.instances().create(project, job), config);
  }

  public static Session attach(Odps odps, String instanceId, Map<String, String> config,
                               Long timeout) throws OdpsException {
    return new Session(odps, odps.instances().get(instanceId), config);
  }

  public Instance getInstance() {
    return instance;
  }

  public SessionQueryResult run(String sql, Map<String, String> settings) throws OdpsException {
    Map<String, String> hints = new HashMap<>(config);
    if (settings != null) {
      hints.putAll(settings);
    }
    Instance run = SQLTask.run(odps, instance.getProject(), sql, "session_query_" + queries,
                               hints, null);
    SubQueryResponse r = new SubQueryResponse();
    r.subQueryId = queries++;
    r.status = run.isSuccessful() ? STATUS_FINISHED : STATUS_FAILED;
    r.result = run.getTaskResults().values().iterator().next();
    return new SessionQueryResult(Collections.singletonList(r).iterator());
  }
}
