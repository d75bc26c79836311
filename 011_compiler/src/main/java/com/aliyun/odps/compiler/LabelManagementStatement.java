/*
 * Authorization statement that sets, grants, revokes or shows labels on tables, columns and users,
 * or clears expired grants. Label, table, columns, user, expiry and properties are children in
 * slots 0 to 5, each set through setChild; type and category are plain fields. Which fields matter
 * depends on the type, and toString rebuilds the statement text from the ones that type uses.
 */
package com.aliyun.odps.compiler;

public class LabelManagementStatement extends AuthorizationStatement {
  public enum Type {
    SET, GRANT, REVOKE, SHOW, CLEAR
  }


  protected static final int CHILD_COUNT = 6;

  LabelManagementStatement.Type type;
  /**
   * Printed immediately before the label in SET and GRANT text, with no separator added between
   * them.
   */
  String category;
  BigintLiteral label;
  Identifier table;
  SyntaxTreeNodeList<Identifier> columns;
  PrivilegePrincipal userName;
  BigintLiteral expired;
  SyntaxTreeNodeList<KeyValueProperty> properties;

  public LabelManagementStatement(ParseTreeInfo pt, LabelManagementStatement.Type type, String category, BigintLiteral label, Identifier table, SyntaxTreeNodeList<Identifier> columns, PrivilegePrincipal userName, BigintLiteral expired, SyntaxTreeNodeList<KeyValueProperty> properties) {
    super(pt);
    this.type = type;
    this.category = category;
    setLabel(label);
    setTable(table);
    setColumns(columns);
    setUserName(userName);
    setExpired(expired);
    setProperties(properties);
  }
  public LabelManagementStatement(ParseTreeInfo pt, Type type, BigintLiteral label, Identifier table,
      SyntaxTreeNodeList<Identifier> columns, PrivilegePrincipal userName, BigintLiteral expired,
      SyntaxTreeNodeList<KeyValueProperty> properties) {
    // The same statement without a category.
    this(pt, type, null, label, table, columns, userName, expired, properties);
  }

  public LabelManagementStatement(ParseTreeInfo pt, Type type) {
    // Only the type is set and every other field stays null, which is enough for CLEAR and for a
    // bare SHOW.
    this(pt, type, null, null, null, null, null, null, null);
  }


  public void setLabel(BigintLiteral label) {
    setChild(0, label);
  }

  public void setTable(Identifier table) {
    setChild(1, table);
  }

  public void setColumns(SyntaxTreeNodeList<Identifier> columns) {
    setChild(2, columns);
  }

  public void setUserName(PrivilegePrincipal userName) {
    setChild(3, userName);
  }

  public void setExpired(BigintLiteral expired) {
    setChild(4, expired);
  }

  public void setProperties(SyntaxTreeNodeList<KeyValueProperty> properties) {
    setChild(5, properties);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        label = replaceChild(id, label, child);
        break;
      case 1:
        table = replaceChild(id, table, child);
        break;
      case 2:
        columns = replaceChild(id, columns, child);
        break;
      case 3:
        userName = replaceChild(id, userName, child);
        break;
      case 4:
        expired = replaceChild(id, expired, child);
        break;
      case 5:
        properties = replaceChild(id, properties, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    switch (type) {
      case CLEAR:
        // Fixed text: no other field is printed, properties included.
        return "CLEAR EXPIRED GRANTS;";
      case SHOW:
        // With a label L and a table t this prints SHOW LABEL L GRANTS FOR TABLE t; with no label
        // it prints SHOW LABEL GRANTS.
        sb.append("SHOW LABEL").append(label == null ? "" : " " + label).append(" GRANTS");
        if (table != null) sb.append(" FOR TABLE ").append(table);
        if (userName != null) sb.append(" FOR USER ").append(user());
        break;
      case REVOKE:
        // REVOKE prints the table and the user without null checks; only the column list is
        // optional.
        sb.append("REVOKE LABEL ON TABLE ").append(table).append(columns());
        sb.append(" FROM USER ").append(user());
        break;
      // SET and GRANT share this branch.
      default:
        sb.append("SET LABEL ").append(category == null ? "" : category).append(label).append(" TO ");
        // A SET without a user labels the table; a SET with a user, and every GRANT, names the
        // user instead.
        if (type == Type.SET && userName == null) {
          sb.append("TABLE ").append(table).append(columns());
        } else {
          sb.append("USER ").append(user());
        }
        // Only GRANT adds the table after the user, and then the expiry when one is set.
        if (type == Type.GRANT) {
          sb.append(" ON TABLE ").append(table).append(columns());
          if (expired != null) sb.append(" WITH EXP ").append(expired);
        }
    }
    // Properties are appended for every type except CLEAR, just before the closing semicolon.
    if (properties != null) sb.append(" PRIVILEGEPROPERTIES (").append(list2Str(properties, ", ")).append(")");
    return sb.append(";").toString();
  }

  private String columns() {
    // Empty when there are no columns, otherwise the names in parentheses, for example (a, b).
    return columns == null ? "" : "(" + list2Str(columns, ", ") + ")";
  }

  /** A user principal by its name, another one with its type, as the USER keyword precedes it. */
  private String user() {
    // Dereferences userName, so callers must have a principal set; only the SHOW branch checks for
    // null first.
    return userName.getType() == PrivilegePrincipal.PrincipalType.USER
        ? userName.getName().name() : userName.toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
