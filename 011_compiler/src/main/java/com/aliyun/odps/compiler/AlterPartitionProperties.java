/*
 * Partition-level ALTER TABLE statement that sets key-value properties. The base class keeps the
 * table partition in child slot 0, and this class stores the property list in slot 1.
 */
package com.aliyun.odps.compiler;

public class AlterPartitionProperties extends AlterPartitionStatement {
	private SyntaxTreeNodeList<KeyValueProperty> properties;

	public AlterPartitionProperties(ParseTreeInfo pt, TablePartition tp,
			SyntaxTreeNodeList<KeyValueProperty> properties) {
		super(pt, tp);
		setProperties(properties);
	}
	
	public SyntaxTreeNodeList<KeyValueProperty> getProperties() {
		return properties;
	}
	
	public void setProperties(SyntaxTreeNodeList<KeyValueProperty> properties) {
		setChild(1, properties);
	}
	
	@Override
	void setChild(int id, SyntaxTreeNode child) {
		// Only slot 1 is handled here; any other id falls through to AlterPartitionStatement.
		switch (id) {
		case 1:
			this.properties = replaceChild(id, this.properties, child);
			break;	
		default:
			super.setChild(id, child);
		}
	}
	
	@Override
	public String toString() {
		// Properties are joined with a bare "," inside the parentheses after the base ALTER TABLE
		// text.
		return super.toString() + " SET PARTITIONPROPERTIES ("
				+ list2Str(properties, ",") + ");";
	}
	
	@Override
	<R, P> R accept(TreeVisitor<R, P> v, P p) {
		return v.visit(this, p);
	}
}
