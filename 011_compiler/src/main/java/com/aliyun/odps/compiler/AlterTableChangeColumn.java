/*
 * ALTER TABLE ... CHANGE statement for one column. It can rename the column, retype it, set its
 * nullability, default value and comment, and move it. Each optional part is a child node in slots
 * 1 to 7, counted from CHILD_START, while the move flag is a plain boolean. toString rebuilds the
 * SQL from whichever parts are non-null.
 */
package com.aliyun.odps.compiler;

public class AlterTableChangeColumn extends AlterTableStatement {

	/**
	 * Slot ids begin at 1 and leave lower ids to the superclass. setChild maps CHILD_START+0
	 * through +6 to column, newName, newType, comment, afterColumn, nullable and defaultValue.
	 */
	private static final int CHILD_START = 1;
	private Identifier column;
	private Identifier newName;
	private TypeDeclaration newType;
	private StringLiteral comment;
	private Identifier afterColumn;
	private NullableSpec nullable;
	private DefaultValueSpec defaultValue;

	/**
	 * True when the statement moves the column. With afterColumn null the move means FIRST;
	 * otherwise it means AFTER that column.
	 */
	private boolean changePosition;

	public AlterTableChangeColumn(ParseTreeInfo pt, TableRef table,
			Identifier column, Identifier newName, TypeDeclaration type,
			StringLiteral comment, boolean changePos, Identifier afterCol, 
			NullableSpec nullable, DefaultValueSpec defaultValue) {
		super(pt, table);
		setColumn(column);
		setNewName(newName);
		setNewType(type);
		setComment(comment);
		setAfterColumn(afterCol);
		setNullable(nullable);
		setDefaultValue(defaultValue);
		this.changePosition = changePos;
	}

	public Identifier getColumn() {
		return column;
	}

	public void setColumn(Identifier column) {
		setChild(CHILD_START, column);
	}

	public Identifier getNewName() {
		return newName;
	}

	public void setNewName(Identifier newName) {
		setChild(CHILD_START + 1, newName);
	}

	public TypeDeclaration getNewType() {
		return newType;
	}

	public void setNewType(TypeDeclaration newType) {
		setChild(CHILD_START + 2, newType);
	}

	public StringLiteral getComment() {
		return comment;
	}

	public void setComment(StringLiteral comment) {
		setChild(CHILD_START + 3, comment);
	}

	public Identifier getAfterColumn() {
		return afterColumn;
	}

	public void setAfterColumn(Identifier afterColumn) {
		setChild(CHILD_START + 4, afterColumn);
	}

	public boolean isChangePosition() {
		return changePosition;
	}

	public void setChangePosition(boolean changePosition) {
		this.changePosition = changePosition;
	}
	
	public void setNullable(NullableSpec nullable) {
		setChild(CHILD_START + 5, nullable);
	}
	
	public NullableSpec getNullable() {
		return nullable;
	}

	/**
	 * Returns three states: null when nullability is not being changed, false when the spec
	 * reports isNot(), and true otherwise.
	 */
	public Boolean getChangeNullable() {
		if (nullable == null) {
			return null;
		} else {
			return !nullable.isNot();
		}
	}

	public DefaultValueSpec getDefaultValue() {
		return defaultValue;
	}

	public String getDefaultValueString() {
		return DefaultValueSpec.getDefaultValueString(defaultValue);
	}

	public void setDefaultValue(DefaultValueSpec defaultValue) {
		setChild(CHILD_START + 6, defaultValue);
	}

	void setChild(int id, SyntaxTreeNode child) {
		// Any id outside CHILD_START..CHILD_START+6 falls through to the superclass.
		switch (id) {
		case CHILD_START:
			this.column = replaceChild(id, this.column, child);
			break;
		case CHILD_START + 1:
			this.newName = replaceChild(id, this.newName, child);
			break;
		case CHILD_START + 2:
			this.newType = replaceChild(id, this.newType, child);
			break;
		case CHILD_START + 3:
			this.comment = replaceChild(id, this.comment, child);
			break;
		case CHILD_START + 4:
			this.afterColumn = replaceChild(id, this.afterColumn, child);
			break;
		case CHILD_START + 5:
			this.nullable = replaceChild(id, this.nullable, child);
			break;
		case CHILD_START + 6:
			this.defaultValue = replaceChild(id, this.defaultValue, child);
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
		StringBuilder stringBuilder = new StringBuilder(super.toString())
				.append(" CHANGE ").append(this.column);
		// A new name with a type prints as "<col> <newName> <type>", and a new name alone prints
		// as "RENAME TO <newName>". A type without a new name is not printed at all.
		if (this.newName != null) {
			if (this.newType != null) {
				stringBuilder.append(" ").append(this.newName).append(" ")
						.append(this.newType);
			} else {
				stringBuilder.append(" RENAME TO ").append(this.newName);
			}
		}
		// Parts are appended in a fixed order: nullable, default value, comment, then position.
		if (this.nullable != null) {
			stringBuilder.append(" ").append(nullable);
		}
		if (this.defaultValue != null) {
			stringBuilder.append(" ").append(this.defaultValue);
		}
		if (this.comment != null) {
			stringBuilder.append(" COMMENT ").append(this.comment);
		}
		// For example, changing column a to b of type t after c gives "... CHANGE a b t AFTER c;".
		// Without afterColumn it ends with " FIRST;".
		if (this.changePosition) {
			if (this.afterColumn != null) {
				stringBuilder.append(" AFTER ").append(this.afterColumn);
			} else {
				stringBuilder.append(" FIRST");
			}
		}
		return stringBuilder.append(";").toString();
	}
}
