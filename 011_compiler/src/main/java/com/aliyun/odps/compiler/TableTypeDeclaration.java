/*
 * Syntax tree node for a table type: an ordered list of named columns plus an optional type for a
 * variable-size trailing field. Both parts are stored as tree children through setChild, with
 * index 0 for the columns and index 1 for the variable-size type, so replaceChild manages the
 * child slots and any other index goes to the parent class. toString puts "TABLE " in front of the
 * parenthesised short form. equals and hashCode look only at these two children.
 */
package com.aliyun.odps.compiler;

public class TableTypeDeclaration extends TypeDeclaration {
    private SyntaxTreeNodeList<NameType> columns;
    private TypeDeclaration varSizeFieldType;

    /**
     * Without a variable-size type, varSizeFieldType stays null, so the short form has no "*"
     * entry.
     */
    TableTypeDeclaration(ParseTreeInfo pt, SyntaxTreeNodeList<NameType> columns) {
        super(pt);
        setColumns(columns);
    }

    TableTypeDeclaration(ParseTreeInfo pt, SyntaxTreeNodeList<NameType> columns, TypeDeclaration varSizeFieldType) {
        super(pt);
        setColumns(columns);
        setVarSizeFieldType(varSizeFieldType);
    }

    /**
     * Goes through setChild slot 1 rather than assigning the field, so replaceChild can update the
     * tree link.
     */
    private void setVarSizeFieldType(TypeDeclaration varSizeFieldType) {
        setChild(1, varSizeFieldType);
    }

    public TypeDeclaration getVarSizeFieldType(){
        return varSizeFieldType;
    }

    public SyntaxTreeNodeList<NameType> getColumns() {
        return columns;
    }

    public void setColumns(SyntaxTreeNodeList<NameType> columns) {
        setChild(0, columns);
    }

    @Override
    <R, P> R accept(TreeVisitor<R, P> v, P p) {
        return v.visit(this, p);
    }

    @Override
    void setChild(int i, SyntaxTreeNode child) {
        switch(i) {
            case 0:
                columns = replaceChild(i, columns, child);
                break;

            case 1:
                varSizeFieldType = replaceChild(i, varSizeFieldType, child);
                break;

            default:
                super.setChild(i, child);
                break;
        }
    }

    @Override
    public String toString() {
        return toString(new StringBuilder()).toString();
    }

    public StringBuilder toString(StringBuilder buf) {
        buf.append("TABLE ");
        return toShortString(buf);
    }

    public String toShortString() {
        return toShortString(new StringBuilder()).toString();
    }

    /**
     * Examples: columns and type T give "(cols,* T)", only T gives "(* T)", and neither gives
     * "()".
     */
    public StringBuilder toShortString(StringBuilder buf) {
        buf.append('(');
        if (columns != null) {
            appendList(buf, columns, ",");
        }

        if (varSizeFieldType != null) {
            // The comma depends on columns being non-null, not on the list being non-empty.
            if (columns != null) {
                buf.append(",");
            }
            buf.append("* ").append(varSizeFieldType);
        }
        return buf.append(')');
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TableTypeDeclaration that = (TableTypeDeclaration) o;

        // Null-safe comparison of both children; parse position is not compared.
        if (columns != null ? !columns.equals(that.columns) : that.columns != null) {
            return false;
        }
        return varSizeFieldType != null ? varSizeFieldType.equals(that.varSizeFieldType) : that.varSizeFieldType == null;

    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier mix of the same two fields that equals compares, so equal
        // objects hash alike.
        int result = columns != null ? columns.hashCode() : 0;
        result = 31 * result + (varSizeFieldType != null ? varSizeFieldType.hashCode() : 0);
        return result;
    }

}
