/*
 * Statement node for merging the files of one table partition; it adds no state and only
 * dispatches visitors to its own overload.
 */
package com.aliyun.odps.compiler;

public class AlterPartitionMergeFiles extends AlterPartitionStatement {

  public AlterPartitionMergeFiles(ParseTreeInfo pt, TablePartition tablePartition) {
    super(pt, tablePartition);
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
