/*
 * Statement node for two variable commands: describing one table variable, optionally EXTENDED, or
 * listing variables with an optional LIKE pattern. The convenience constructors fill only the
 * fields that apply, assert the matching Type and all delegate to the five-argument constructor.
 * toString prints an SQL-like command ending in a semicolon, and the category is always OTHER.
 */
package com.aliyun.odps.compiler;

/**
 * 变量相关 statement
 */
public class TableVariableStatement extends Statement {
    public enum Type {
        DESCRIBE,
        LIST
    }

    private Type type;
    private StringLiteral pattern;
    private Variable tableVariable;

    private boolean extended;   // desc extended 变量

    public Type getType() {
        return type;
    }

    public StringLiteral getPattern() {
        return pattern;
    }

    public Variable getTableVariable() {
        return tableVariable;
    }

    public boolean isExtended() {
        return extended;
    }

    /**
     * list variables statement.
     *
     * @param pt
     *         parse tree info
     * @param type
     *         statement type
     */
    public TableVariableStatement(ParseTreeInfo pt, Type type) {
        this(pt, type, null, null, false);
        // The assertion runs after delegation, so with assertions disabled a mismatched type is
        // accepted.
        assert type == Type.LIST;
    }

    public TableVariableStatement(ParseTreeInfo pt, Type type, StringLiteral pattern) {
        this(pt, type, pattern, null, false);
        assert type == Type.LIST;
    }

    /**
     * describe variable.
     *
     * @param pt
     *         parse tree info
     * @param type
     *         statement type
     * @param tableVariable
     *         target variable to describe
     * @param extended
     *         whether EXTENDED is given
     */
    public TableVariableStatement(ParseTreeInfo pt, Type type, Variable tableVariable, boolean extended) {
        // The pattern is null for DESCRIBE and the variable is null for LIST.
        this(pt, type, null, tableVariable, extended);
        assert type == Type.DESCRIBE;
    }


    /**
     * The general constructor does no consistency checks between type and fields.
     */
    public TableVariableStatement(ParseTreeInfo pt,Type type,StringLiteral pattern, Variable tableVariable, boolean extended) {
        super(pt);
        this.type = type;
        this.pattern = pattern;
        this.tableVariable = tableVariable;
        this.extended = extended;
    }

    @Override
    public Category getCategory() {
        return Category.OTHER;
    }

    @Override
    <R, P> R accept(TreeVisitor<R, P> v, P p) {
        return v.visit(this, p);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Examples: DESCRIBE EXTENDED of v gives "DESC EXTENDED v;", LIST with pattern p gives
        // "SHOW VARIABLES LIKE p;", and LIST without a pattern gives "SHOW VARIABLES;".
        switch (type) {
            case DESCRIBE:
                stringBuilder.append("DESC ")
                        .append(extended ? "EXTENDED " : "")
                        .append(tableVariable.toString());
                break;
            case LIST:
                stringBuilder.append("SHOW VARIABLES");
                if (pattern != null) {
                    stringBuilder.append(" LIKE ").append(pattern);
                }
                break;
            default:
                // Neither enum value reaches this branch; with assertions off the output would be
                // only ";".
                assert false;
                break;
        }
        return stringBuilder.append(";").toString();
    }
}
