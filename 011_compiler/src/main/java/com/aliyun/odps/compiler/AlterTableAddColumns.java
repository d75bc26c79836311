/*
 * ALTER TABLE ... ADD COLUMNS statement whose new columns' schema is child slot 1. toString
 * appends " ADD COLUMNS ", the schema's short form and ";" to the base text.
 */
package com.aliyun.odps.compiler;

public class AlterTableAddColumns extends AlterTableStatement {

	private TableTypeDeclaration columnsSchema;

	AlterTableAddColumns(ParseTreeInfo pt, TableRef table,
			TableTypeDeclaration columnsSchema) {
		super(pt, table);
		setColumnsSchema(columnsSchema);
	}

	public TableTypeDeclaration getColumnsSchema() {
		return columnsSchema;
	}

	public void setColumnsSchema(TableTypeDeclaration columnsSchema) {
		setChild(1, columnsSchema);
	}

	void setChild(int id, SyntaxTreeNode child) {
		// Only slot 1 is handled here; any other id falls through to the superclass.
		switch (id) {
		case 1:
			this.columnsSchema = replaceChild(id, this.columnsSchema, child);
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
		return super.toString() + " ADD COLUMNS "
				+ columnsSchema.toShortString() + ';';
	}
}
