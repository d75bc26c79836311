/*
 * Holds one node of an explain-plan task graph: a named task with its operations keyed by
 * operation id, plus links to parent and child tasks. addOperation registers an operation, points
 * the operation back at this task and, for a "TS" operation whose data source has a table scan,
 * records that scan's description in dataSource. process drops StreamlineRead operations that feed
 * a join or aggregate, and getRootOperations then reports the operations left with no parent.
 */
package com.aliyun.odps.compiler.explain;

import alsario.odps.pot.DataSourceProtos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class Task implements Dependency<Task> {
  /**
   * LinkedHashMap keeps insertion order, so keySet, values and getRootOperations list operations
   * in the order addOperation received them.
   */
  private Map<String, Operation> operations;
  public String name;
  /**
   * Both link sets stay null until the first addParent or addChild call.
   */
  private Set<Task> parents;
  private Set<Task> children;
  public String dataSource;
  public boolean hasMapJoin;

  public Task(String name) {
    this.name = name;
    operations = new LinkedHashMap<>();
    hasMapJoin = false;
  }

  public void addParent(Task parent) {
    if (parents == null) {
      parents = new HashSet<>();
    }
    parents.add(parent);
  }

  public void addChild(Task child) {
    if (children == null) {
      children = new HashSet<>();
    }
    children.add(child);
  }

  public boolean isRootTask() {
    // A task counts as a root both when no parent was ever added and when the set is empty.
    return parents == null || parents.isEmpty();
  }

  public List<Operation> getRootOperations() {
    // An operation is a root when its parent collection is empty, so after process an operation
    // whose StreamlineRead parent was removed becomes a root.
    List<Operation> ret = operations.values().stream()
        .filter(op -> op.parent.size() == 0)
        .collect(Collectors.toList());

    return ret;
  }

  public void process() {
    Iterator<String> iterator = operations.keySet().iterator();
    while (iterator.hasNext()) {
      String name = iterator.next();
      Operation op = operations.get(name);
      // A StreamlineRead is removed when at least one of its children is JOIN, AGGREGATE or
      // MAPJOIN; the counter only needs to exceed zero.
      if (op.displayName.equals("StreamlineRead")) {
        int needDelete = 0;
        for (String child : op.children) {
          Operation childOp = operations.get(child);
          if (childOp.displayName.equals("JOIN") || childOp.displayName.equals("AGGREGATE")
              || childOp.displayName.equals("MAPJOIN")) {
            ++needDelete;
          }
        }
        if (needDelete > 0) {
          // Only the first listed child has this operation's id taken out of its parent
          // collection.
          operations.get(op.children.get(0)).parent.remove(name);
          // Removing through the iterator deletes the entry from the map during the loop without a
          // ConcurrentModificationException.
          iterator.remove();
        }
      }
    }
  }

  public void addOperation(Operation op) {
    // An operation with no id is dropped and is not linked to this task.
    if (op.id == null) {
      return;
    }
    op.container = this;
    operations.put(op.id, op);

    // Objects.equals tolerates a null displayName; a later TS operation with a table scan
    // overwrites an earlier dataSource.
    if (Objects.equals("TS", op.displayName)) {
      DataSourceProtos.DataSource ds = op.operator.getDataSource();
      if (ds.hasTableScan()) {
        this.dataSource = ProtocolBufHelper.getDataSourceDesc(ds.getTableScan());
      }
    }

  }

  public void addOperations(Set<Operation> ops) {
    for (Operation op : ops) {
      addOperation(op);
    }
  }

  public Set<String> keySet() {
    return operations.keySet();
  }

  public Collection<Operation> values() {
    return operations.values();
  }

  public Operation get(Object key) {
    return operations.get(key);
  }

  @Override
  public List<Task> getParents() {
    // getParents returns null when no parent was added, while getChildren returns an empty list;
    // both otherwise return a new list copied from the set.
    if (parents == null) {
      return null;
    }

    return new ArrayList<>(parents);
  }

  @Override
  public List<Task> getChildren() {
    if (children == null) {
      return Collections.EMPTY_LIST;
    }

    return new ArrayList<>(children);
  }
}
