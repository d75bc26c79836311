/*
 * generateResults hands the operation's statement to this visitor, whose visit methods build a
 * plan for EXSTORE and PURGE statements. Names without a project fall back to the context's
 * default project, which the constructor reads once. A null result from the visitor becomes an
 * empty list.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the plans of operational statements, which the service runs as they are rather than as
 * a data job: EXSTORE gives the table and business date it works on, PURGE the temporary output
 * it removes.
 */
class OperationalResultBuilder extends TreeScanner<ExecutionPlan, Void> {

  private final CompilerContext context;
  private final String defaultProject;

  OperationalResultBuilder(CompilerContext context) {
    this.context = context;
    this.defaultProject = context.getDefaultProject();
  }

  List<ExecutionPlan> generateResults(OperationalOp op) {
    ExecutionPlan plan = op.ast.accept(this, null);
    // A statement that gets no plan yields an empty list; otherwise the list holds exactly one
    // plan.
    return plan == null ? Collections.<ExecutionPlan>emptyList() : Collections.singletonList(plan);
  }

  private String project(QualifiedName name) {
    return name.getProjectName() == null ? defaultProject : name.getProjectName().name();
  }

  @Override
  public ExecutionPlan visit(ExstoreStatement t, Void v) {
    ExstoreExecutionPlan plan = new ExstoreExecutionPlan();
    QualifiedName name = t.getTable().getName();
    plan.projectName = project(name);
    plan.tableName = name.getName().name();
    TableTypeInfo info = TreeExt.tableTypeInfo(t.getTable());
    // The resolved table stays null when the table node carries no type info.
    plan.table = info == null ? null : info.table;
    // Only the first partition value is used as the business date: its folded constant if one was
    // computed, otherwise its source text.
    if (t.getPartition() != null && !t.getPartition().isEmpty()) {
      Object value = TreeExt.value(t.getPartition().get(0).getValue());
      plan.bizDate = value == null ? t.getPartition().get(0).getValue().toString() : value.toString();
    }
    // Both lists come from comma-separated settings; a setting that is not present gives an empty
    // list.
    plan.primaryKeys = split(context.getProperties().getProperty("odps.exstore.primarykey"));
    plan.ignoreColumns = split(context.getProperties().getProperty("odps.exstore.ignorecolumn"));
    return plan;
  }

  @Override
  public ExecutionPlan visit(PurgeStatement t, Void v) {
    // Without a table the default project is used, and without an instance id the id is null.
    String project = t.getTable() == null ? defaultProject : project(t.getTable().getName());
    String instanceId = t.getInstanceId() == null ? null : t.getInstanceId().name();
    return new TemporaryOutputExecutionPlan(TemporaryOutputExecutionPlan.Type.PURGE, project,
                                            instanceId);
  }

  private static List<String> split(String value) {
    List<String> list = new ArrayList<String>();
    if (value != null) {
      // Each piece is trimmed and blank pieces are dropped, so " a, ,b " gives [a, b].
      for (String s : value.split(",")) {
        if (!s.trim().isEmpty()) {
          list.add(s.trim());
        }
      }
    }
    return list;
  }
}
