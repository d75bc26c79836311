/*
 * Base for ALTER TABLE statement nodes, all classed as DDL; setTable writes child slot 0, and each
 * subclass decides how getTable finds the table.
 */
package com.aliyun.odps.compiler;

public abstract class AbstractAlterTableStatement extends Statement {

	AbstractAlterTableStatement(ParseTreeInfo pt) {
		super(pt);
	}

	public abstract TableRef getTable();
	
	public void setTable(TableRef table) {
		setChild(0, table);
	}

	@Override
	public Category getCategory() {
		return Category.DDL;
	}
}
