/*
 * ALTER TABLE ... MERGE SMALLFILES statement with no children of its own, printed as the base text
 * plus that suffix.
 */
package com.aliyun.odps.compiler;

public class AlterTableMergeFiles extends AlterTableStatement {

	public AlterTableMergeFiles(ParseTreeInfo pt, TableRef table) {
		super(pt, table);
	}

	@Override
	public String toString() {
		return super.toString() + " MERGE SMALLFILES;";
	}

	@Override
	<R, P> R accept(TreeVisitor<R, P> v, P p) {
		return v.visit(this, p);
	}
}
