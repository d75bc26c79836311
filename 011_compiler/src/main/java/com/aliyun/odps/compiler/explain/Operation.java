package com.aliyun.odps.compiler.explain;

import alsario.odps.pot.Pot;

import java.util.ArrayList;
import java.util.List;

/**
 * One operator of a task of a physical plan, named by its id in the task; parent and children
 * hold the ids of the operators it reads from and that read from it, within the same task.
 */
public class Operation implements Dependency<Operation> {
  public String id;
  public String displayName;
  public Pot.PhysicalOperator operator;
  /**
   * Ids, not operations: they are looked up in the container on every call.
   */
  public List<String> parent = new ArrayList<>();
  public List<String> children = new ArrayList<>();
  public Task container;
  public List<UserFunction> userFunctions = new ArrayList<>();

  public Operation(String id, String displayName, Pot.PhysicalOperator operator) {
    this.id = id;
    this.displayName = displayName;
    this.operator = operator;
  }

  public String getId() {
    return id;
  }

  public Pot.PhysicalOperator getOperator() {
    return operator;
  }

  /**
   * The operations of the task that the ids in parent name.
   */
  @Override
  public List<Operation> getParents() {
    return resolve(parent);
  }

  @Override
  public List<Operation> getChildren() {
    return resolve(children);
  }

  private List<Operation> resolve(List<String> ids) {
    // A new list each call; changing it leaves parent and children alone.
    List<Operation> ops = new ArrayList<>();
    for (String opId : ids) {
      // With no container, or an id the task lacks, the id is skipped, so the result can be
      // shorter than the id list.
      Operation op = container == null ? null : container.get(opId);
      if (op != null) {
        ops.add(op);
      }
    }
    return ops;
  }
}
