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

  public Instance create(String project, Task task, Integer priority, String runningCluster)
      throws OdpsException {
    Warehouse.projectDir(project);
    String id = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
        + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    Instance inst = new Instance(odps, project, id);
    if (priority != null) {
      inst.setPriority(priority);
    }
    CREATED.put(key(project, id), inst);
    inst.start(Collections.singletonList(task));
    return inst;
  }

  public Instance create(String project, Task task, int priority) throws OdpsException {
    return create(project, task, Integer.valueOf(priority), null);
  }

  /** The default project's instances with the filter's status, started in its time range. */
  public Iterator<Instance> iterator(InstanceFilter filter) {
    List<Instance> list = new ArrayList<>();
    Iterator<Instance> all = iterator();
    while (all.hasNext()) {
      Instance i = all.next();
      if ((filter.getStatus() == null || filter.getStatus() == i.getStatus())
          && (filter.getFromTime() == null || !i.getStartTime().before(filter.getFromTime()))
          && (filter.getEndTime() == null || !i.getStartTime().after(filter.getEndTime()))) {
        list.add(i);
      }
    }
    return list.iterator();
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
    List<Instance> list = new ArrayList<>();
    String prefix = key(project, "");
    for (Map.Entry<String, Instance> e : CREATED.entrySet()) {
      if (e.getKey().startsWith(prefix)) {
        list.add(e.getValue());
      }
    }
    list.sort((a, b) -> a.getId().compareTo(b.getId()));
    return list.iterator();
  }
}
