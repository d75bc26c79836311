/*
 * A syntax tree node for one launchable unit of work, made of sink operations and DDL operations
 * plus the tasks it depends on. The node serves both as the data task and as its own execution
 * plan. Its logical and physical plans come from TreeExt, and visitors reach it through their
 * overload for this type.
 */
package com.aliyun.odps.compiler;

import com.google.protobuf.Message;

import java.util.List;

/**
 * Represents a data task can be launched by the ODPS
 * A data task holds sink operations and/or DDL operations
 */
public class OdpsDataTask extends SyntaxTreeNode implements DataTask, ExecutionPlan
{
  String id;
  int seqId;
  SyntaxTreeNodeList<? extends DataOp> sinks;
  SyntaxTreeNodeList<? extends DataOp> ddls;
  SyntaxTreeNodeList<OdpsDataTask> dependencies;
  DataTaskViewScope viewScope;
  Message serialized;

  OdpsDataTask(ParseTreeInfo pt, String id, int seqId,
               SyntaxTreeNodeList<? extends DataOp> sinks,
               SyntaxTreeNodeList<? extends DataOp> ddls,
               SyntaxTreeNodeList<OdpsDataTask> dependencies) {
    super(pt);
    // With assertions on, a task must hold at least one sink or one DDL. Both lists are read
    // without null checks by explain, so callers pass empty lists rather than null.
    assert ! (sinks.isEmpty() && ddls.isEmpty());
    this.id = id;
    this.seqId = seqId;
    this.sinks = sinks;
    this.ddls = ddls;
    this.dependencies = dependencies;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public int getSeqId() {
    return seqId;
  }

  @Override
  public String getName() {
    return "datatask";
  }

  @Override
  public boolean isDdl()
  {
    // True only for a pure DDL task: no sinks and at least one DDL. A task with one sink and one
    // DDL counts as a data task, not DDL.
    return (sinks == null || sinks.isEmpty()) && ddls != null && !ddls.isEmpty();
  }

  public SyntaxTreeNodeList<? extends DataOp> getSinks() {
    return sinks;
  }

  public SyntaxTreeNodeList<? extends DataOp> getDdls() {
    return ddls;
  }

  @Override
  public String explain(boolean extended, boolean hideSensitive) {

    // The plan text puts every sink first and then every DDL, one operation per line in list
    // order.
    StringBuilder buf = new StringBuilder();
    for (DataOp sink : sinks) {
      buf.append(sink.toString());
      buf.append('\n');
    }

    for (DataOp ddl : ddls) {
      buf.append(ddl.toString());
      buf.append('\n');
    }
    return buf.toString();
  }

  @Override
  public void verify()
  {

  }

  @Override
  public byte [] toByteArray()
  {
    return new byte[0];
  }

  @Override
  public List<? extends DataTask> getDependencies()
  {
    return dependencies;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p)
  {
    return v.visit(this, p);
  }

  @Override
  public ExecutionPlan getLogicalPlan() {
    return TreeExt.logicalPlan(this);
  }

  @Override
  public ExecutionPlan getPhysicalPlan() {
    return TreeExt.physicalPlan(this);
  }


}
