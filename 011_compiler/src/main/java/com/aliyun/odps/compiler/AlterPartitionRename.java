/*
 * Statement that renames one partition of a table to a new partition spec. The source partition
 * stays in the base's slot 0, and the target spec list takes slot 1. toString prints the base
 * text, then RENAME TO, then the target spec.
 */
package com.aliyun.odps.compiler;

public class AlterPartitionRename extends AlterPartitionStatement {
	private SyntaxTreeNodeList<PartitionExpression> toPartitions;

	public AlterPartitionRename(ParseTreeInfo pt, TablePartition from,
			SyntaxTreeNodeList<PartitionExpression> toPartitions) {
		super(pt, from);
		setToPartitions(toPartitions);
	}

	public SyntaxTreeNodeList<PartitionExpression> getToPartitions() {
		return toPartitions;
	}

	public void setToPartitions(SyntaxTreeNodeList<PartitionExpression> toPartitions) {
		setChild(1, toPartitions);
	}

	void setChild(int id, SyntaxTreeNode child) {
		switch (id) {
		case 1:
			this.toPartitions = replaceChild(id, this.toPartitions, child);
			break;
		default:
			super.setChild(id, child);
		}
	}

	@Override
	<R, P> R accept(TreeVisitor<R, P> v, P p) {
		return v.visit(this, p);
	}

	@Override
	public String toString() {
		// The literal has no space after TO, so any separator must come from getPartitionSpecStr.
		return super.toString() + " RENAME TO"
				+ TablePartition.getPartitionSpecStr(toPartitions) + ';';
	}
}
