/*
 * Syntax tree node for a table-valued function call in a select list, with an optional list of
 * output aliases. The function is child slot 0 and the aliases slot 1; both are set through
 * setChild so replaceChild updates the tree, and the node's parse position is taken from the
 * function. equals, hashCode and toString cover the function and its aliases.
 */
package com.aliyun.odps.compiler;

/**
 * 表示UDTF常用写法的中间表达结果
 **/
public final class TableValuedColumnSpec extends ColumnSpec {
    /**
     * Base child index; the aliases use CHILD_ID + 1.
     */
    private static final int CHILD_ID = 0;

    private FunctionCall function;
    private SyntaxTreeNodeList<Identifier> aliases;

    public TableValuedColumnSpec(FunctionCall function, SyntaxTreeNodeList<Identifier> aliases) {
        // The function must be non-null because its pt is read here; aliases may be null.
        super(function.pt);
        setFunction(function);
        setAliases(aliases);
    }

    public FunctionCall getFunction() {
        return function;
    }

    public void setFunction(FunctionCall function) {
        this.setChild(CHILD_ID, function);
    }

    public SyntaxTreeNodeList<Identifier>  getAliases() {
        return aliases;
    }

    public void setAliases(SyntaxTreeNodeList<Identifier> aliases) {
        this.setChild(CHILD_ID + 1, aliases);
    }

    @Override
    void setChild(int i, SyntaxTreeNode child) {
        switch(i) {
            case CHILD_ID:
                function = replaceChild(i, function, child);
                break;

            case CHILD_ID + 1:
                aliases = replaceChild(i, aliases, child);
                break;

            default:
                super.setChild(i, child);
                break;
        }
    }

    @Override
    <R, P> R accept(TreeVisitor<R, P> v, P p) {
        return v.visit(this, p);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TableValuedColumnSpec that = (TableValuedColumnSpec) o;

        // The function is compared directly, while aliases are compared null-safely.
        if (!function.equals(that.function)) {
            return false;
        }
        return aliases != null ? aliases.equals(that.aliases) : that.aliases == null;

    }

    @Override
    public int hashCode() {
        int result = function.hashCode();
        result = 31 * result + (aliases != null ? aliases.hashCode() : 0);
        return result;
    }

    /**
     * Example: aliases a and b give the function text followed directly by "AS (a,b)". With null
     * aliases only the function text is returned.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(function.toString());
        if (aliases != null) {
            buf.append("AS (");
            boolean first = true;
            for (int i = 0; i < aliases.size(); ++i) {
                // The first flag keeps the comma off before the first alias.
                if (first) {
                    first = !first;
                } else {
                    buf.append(',');
                }
                buf.append(aliases.get(i));
            }
            buf.append(')');
        }
        return buf.toString();
    }
}
