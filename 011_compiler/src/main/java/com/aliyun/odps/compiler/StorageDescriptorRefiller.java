package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Table;

import java.util.Map;

/**
 * In script mode, a table that an earlier statement of the script creates or alters has its
 * storage descriptor only once that statement has run: before the task that reads or writes it
 * runs, the table is looked up again and its storage descriptor put on the op.
 */
class StorageDescriptorRefiller implements TaskRefiller {

  private CompilerContext context;

  @Override
  public void initialize(CompilerContext context) {
    this.context = context;
  }

  @Override
  public void refill(SyntaxTreeNode node, Map<String, Object> taskResults) {
    String project;
    String tableName;
    TableTypeInfo info;
    if (node instanceof TableScanOp) {
      TableScanOp op = (TableScanOp) node;
      project = op.project;
      tableName = op.tableName;
      info = op.tableTypeInfo;
    } else if (node instanceof TableSinkOp) {
      TableSinkOp op = (TableSinkOp) node;
      project = op.project;
      tableName = op.tableName;
      info = op.tableTypeInfo;
    } else {
      return;
    }
    // An op without its own type info falls back to the one the tree extension keeps for it. With
    // neither, there is nothing to fill.
    if (info == null) {
      info = TreeExt.tableTypeInfo(node);
    }
    if (info == null) {
      return;
    }
    // The lookup happens now, at run time. If the project or table is not found, the info is left
    // unchanged.
    Project p = context.getOdps().getProjects().get(project);
    Table table = p == null ? null : p.getTables().get(tableName);
    if (table != null) {
      // The table is replaced along with its descriptor, so the two stay consistent.
      info.table = table;
      info.sd = table.getStorageDescriptor();
    }
  }
}
