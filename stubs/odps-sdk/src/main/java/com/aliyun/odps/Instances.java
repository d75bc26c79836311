/* Stand-in for the service SDK's instance collection: creating an instance runs its task locally. */
package com.aliyun.odps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Instances implements Iterable<Instance> {

  /** Instances created in this JVM, by warehouse folder and id. */
  private static final Map<String, Instance> CREATED = new ConcurrentHashMap<>();

  private final Odps odps;

  Instances(Odps odps) {
    this.odps = odps;
  }

  private static String key(String project, String id) {
    return Warehouse.root() + "/" + project + "/" + id;
  }

  public Instance create(Task task) throws OdpsException {
    return create(odps.getDefaultProject(), task);
  }

  public Instance create(String project, Task task) throws OdpsException {
    return create(project, task, null, null);
  }

  public Instance create(Task task, int priority) throws OdpsException {
    return create(odps.getDefaultProject(), task, priority, null);
  }

  public Instance create(String project, Task task, Integer priority) throws OdpsException {
    return create(project, task, priority, null, null);
  }

  public Instance create(String project, Task task, Integer priority, String runningCluster)
      throws OdpsException {
    return create(project, task, priority, runningCluster, null);
  }

  /** Creates the instance and runs its task; the running cluster means nothing locally. */
  public Instance create(String project, Task task, Integer priority, String runningCluster,
                         String jobName) throws OdpsException {
    Instance inst = newInstance(project, priority);
    inst.setJobName(jobName);
    inst.start(Collections.singletonList(task));
    return inst;
  }

  /** Creates an instance whose task stays RUNNING until the instance is stopped. */
  Instance createRunning(String project, Task task, Integer priority) throws OdpsException {
    Instance inst = newInstance(project, priority);
    inst.hold(task);
    return inst;
  }

  public Instance create(Job job) throws OdpsException {
    return create(odps.getDefaultProject(), job);
  }

  public Instance create(String project, Job job) throws OdpsException {
    Instance inst = newInstance(project, job.getPriority());
    inst.setJobName(job.getName());
    inst.start(job.getTasks());
    return inst;
  }

  private Instance newInstance(String project, Integer priority) throws OdpsException {
    Warehouse.projectDir(project);
    String id = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
        + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    Instance inst = new Instance(odps, project, id);
    if (priority != null) {
      inst.setPriority(priority);
    }
    CREATED.put(key(project, id), inst);
    return inst;
  }

  public Instance get(String id) {
    return get(odps.getDefaultProject(), id);
  }

  public Instance get(String project, String id) {
    Instance inst = CREATED.get(key(project, id));
    if (inst == null) {
      throw new ReloadException("Instance not found: " + id);
    }
    return inst;
  }

  public boolean exists(String id) {
    return CREATED.containsKey(key(odps.getDefaultProject(), id));
  }

  public Iterator<Instance> iterator() {
    return iterator(odps.getDefaultProject());
  }

  public Iterator<Instance> iterator(String project) {
    return iterator(project, null);
  }

  public Iterator<Instance> iterator(InstanceFilter filter) {
    return iterator(odps.getDefaultProject(), filter);
  }

  public Iterator<Instance> iterator(String project, InstanceFilter filter) {
    return list(project, filter).iterator();
  }

  private List<Instance> list(String project, InstanceFilter filter) {
    List<Instance> list = new ArrayList<>();
    String prefix = key(project, "");
    for (Map.Entry<String, Instance> e : CREATED.entrySet()) {
      if (e.getKey().startsWith(prefix) && (filter == null || filter.accepts(e.getValue()))) {
        list.add(e.getValue());
      }
    }
    list.sort((a, b) -> a.getId().compareTo(b.getId()));
    return list;
  }

  public Iterator<Instance.InstanceQueueingInfo> iteratorQueueing(InstanceFilter filter) {
    return iteratorQueueing(odps.getDefaultProject(), filter);
  }

  public Iterator<Instance.InstanceQueueingInfo> iteratorQueueing(String project,
                                                                   InstanceFilter filter) {
    List<Instance.InstanceQueueingInfo> list = new ArrayList<>();
    for (Instance i : list(project, filter)) {
      list.add(new Instance.InstanceQueueingInfo(i));
    }
    return list.iterator();
  }
}
