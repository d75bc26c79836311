/*
 * A statement on a user account: the operation kind is a plain field fixed at construction, while
 * the user name, comment and property list are child slots 0 to 2 written through setChild.
 * toString picks the statement text from the kind.
 */
package com.aliyun.odps.compiler;

public class UserOperationStatement extends AuthorizationStatement {
  public enum Type {
    ADD, REMOVE, LIST, SHOWROLE, SETPROPS, UNSETPROPS
  }


  protected static final int CHILD_COUNT = 3;

  /**
   * Not a child slot and has no setter, so it cannot change after construction.
   */
  private Type type;
  private Identifier userName;
  private StringLiteral comment;
  private SyntaxTreeNodeList<KeyValueProperty> props;

  public UserOperationStatement(ParseTreeInfo pt, Type type, Identifier userName, StringLiteral comment, SyntaxTreeNodeList<KeyValueProperty> props) {
    super(pt);
    this.type = type;
    setUserName(userName);
    setComment(comment);
    setProps(props);
  }
  /**
   * For operations without properties; the property slot is set to null.
   */
  public UserOperationStatement(ParseTreeInfo pt, Type type, Identifier userName, StringLiteral comment) {
    this(pt, type, userName, comment, null);
  }


  public Type getType() {
    return type;
  }

  public Identifier getUserName() {
    return userName;
  }

  public void setUserName(Identifier userName) {
    setChild(0, userName);
  }

  public StringLiteral getComment() {
    return comment;
  }

  public void setComment(StringLiteral comment) {
    setChild(1, comment);
  }

  public SyntaxTreeNodeList<KeyValueProperty> getProps() {
    return props;
  }

  public void setProps(SyntaxTreeNodeList<KeyValueProperty> props) {
    setChild(2, props);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        userName = replaceChild(id, userName, child);
        break;
      case 1:
        comment = replaceChild(id, comment, child);
        break;
      case 2:
        props = replaceChild(id, props, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  /** The user is printed as written (a bare name), as PrivilegePrincipal prints a USER. */
  @Override
  public String toString() {
    // Every kind except LIST reads userName.name(), so userName must be set for them; COMMENT is
    // added only when a comment is present.
    switch (type) {
      case ADD:
        return "ADD USER " + userName.name() + (comment == null ? "" : " COMMENT " + comment) + ";";
      case REMOVE:
        return "REMOVE USER " + userName.name() + ";";
      case LIST:
        return "LIST USERS;";
      case SHOWROLE:
        return "SHOW ROLE GRANT USER " + userName.name() + ";";
      // Reached only by SETPROPS and UNSETPROPS, and any kind other than SETPROPS prints UNSET.
      // Example: SETPROPS on user u with a property list that prints as p gives ALTER USER u SET
      // PRIVILEGEPROPERTIES (p);.
      default:
        return "ALTER USER " + userName.name() + (type == Type.SETPROPS ? " SET" : " UNSET")
            + " PRIVILEGEPROPERTIES (" + list2Str(props, ", ") + ");";
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
