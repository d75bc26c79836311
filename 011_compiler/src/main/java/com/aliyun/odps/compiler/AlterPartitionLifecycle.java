/*
 * Partition-level ALTER TABLE statement that turns lifecycle on or off; toString appends " ENABLE
 * LIFECYCLE;" or " DISABLE LIFECYCLE;" to the base text.
 */
package com.aliyun.odps.compiler;

public class AlterPartitionLifecycle extends AlterPartitionStatement {

	boolean enable;

	public AlterPartitionLifecycle(ParseTreeInfo pt, TablePartition tablePartition,
			boolean enable) {
		super(pt, tablePartition);
		this.enable = enable;
	}
	
	@Override
	<R, P> R accept(TreeVisitor<R, P> v, P p) {
		return v.visit(this, p);
	}

	@Override
    public String toString() {
		return super.toString() + (enable ? " ENABLE" : " DISABLE")
				+ " LIFECYCLE;";
	}
}
