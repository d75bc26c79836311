/*
 * Stand-in for the service SDK's interactive query session: an instance whose session task
 * (console_sqlrt_task) keeps running until the instance is stopped, and that takes queries one by
 * one. On the local service stand-in each query runs as an SQLTask at once; its outcome is one
 * SubQueryResponse (status 3 when it finished, 4 when it failed), which the session task's
 * "status" info also holds as JSON.
 */
package com.aliyun.odps;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.aliyun.odps.commons.util.JacksonParser;
import com.aliyun.odps.data.SessionQueryResult;
import com.aliyun.odps.task.SQLTask;

public class Session {

  public static final String TASK_NAME = "console_sqlrt_task";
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
  private final Map<String, String> config = new HashMap<>();
  private int queries;

  public Session(Odps odps, Instance instance) {
    this.odps = odps;
    this.instance = instance;
  }

  public static Session create(Odps odps, String name, String project, Map<String, String> config,
                               Long timeout, Integer priority) throws OdpsException {
    SQLTask task = new SQLTask();
    task.setName(TASK_NAME);
    task.setQuery("-- session " + name);
    if (config != null) {
      config.forEach(task::setProperty);
    }
    Session s = new Session(odps, odps.instances().createRunning(project, task, priority));
    if (config != null) {
      s.config.putAll(config);
    }
    return s;
  }

  public static Session attach(Odps odps, String instanceId, Map<String, String> config,
                               Long timeout) throws OdpsException {
    Instance inst = odps.instances().get(instanceId);
    if (inst.isTerminated()) {
      throw new OdpsException("Session " + instanceId + " is not running.");
    }
    Session s = new Session(odps, inst);
    if (config != null) {
      s.config.putAll(config);
    }
    return s;
  }

  public Instance getInstance() {
    return instance;
  }

  public SessionQueryResult run(String sql, Map<String, String> settings) throws OdpsException {
    if (instance.isTerminated()) {
      throw new OdpsException("Session " + instance.getId() + " is stopped.");
    }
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
    try {
      instance.setTaskInfo(TASK_NAME, "status", JacksonParser.getObjectMapper().writeValueAsString(r));
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
    return new SessionQueryResult(Collections.singletonList(r).iterator());
  }
}
