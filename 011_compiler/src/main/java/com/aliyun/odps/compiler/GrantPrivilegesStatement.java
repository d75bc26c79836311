/*
 * A GRANT statement that gives privileges on an object to principals, with an optional SUPER flag
 * and optional privilege properties. The four lists and the object are child slots 0 to 3; the
 * flag is a plain field. toString prints the statement back as text ending in a semicolon.
 */
package com.aliyun.odps.compiler;

public class GrantPrivilegesStatement extends AuthorizationStatement {
  /**
   * The super flag is not a child and has no setter; it is fixed at construction.
   */
  protected static final int CHILD_COUNT = 4;

  private boolean superPrivilege;
  private SyntaxTreeNodeList<Privilege> privileges;
  private PrivilegeObject object;
  private SyntaxTreeNodeList<PrivilegePrincipal> principals;
  private SyntaxTreeNodeList<KeyValueProperty> properties;

  public GrantPrivilegesStatement(ParseTreeInfo pt, boolean superPrivilege, SyntaxTreeNodeList<Privilege> privileges, PrivilegeObject object, SyntaxTreeNodeList<PrivilegePrincipal> principals, SyntaxTreeNodeList<KeyValueProperty> properties) {
    super(pt);
    this.superPrivilege = superPrivilege;
    setPrivileges(privileges);
    setObject(object);
    setPrincipals(principals);
    setProperties(properties);
  }

  public boolean isSuper() {
    return superPrivilege;
  }

  public SyntaxTreeNodeList<Privilege> getPrivileges() {
    return privileges;
  }

  public void setPrivileges(SyntaxTreeNodeList<Privilege> privileges) {
    setChild(0, privileges);
  }

  public PrivilegeObject getObject() {
    return object;
  }

  public void setObject(PrivilegeObject object) {
    setChild(1, object);
  }

  public SyntaxTreeNodeList<PrivilegePrincipal> getPrincipals() {
    return principals;
  }

  public void setPrincipals(SyntaxTreeNodeList<PrivilegePrincipal> principals) {
    setChild(2, principals);
  }

  public SyntaxTreeNodeList<KeyValueProperty> getProperties() {
    return properties;
  }

  public void setProperties(SyntaxTreeNodeList<KeyValueProperty> properties) {
    setChild(3, properties);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // Slots 0 to 3 are the privileges, object, principals and properties; any other id goes to
    // AuthorizationStatement.
    switch (id) {
      case 0:
        privileges = replaceChild(id, privileges, child);
        break;
      case 1:
        object = replaceChild(id, object, child);
        break;
      case 2:
        principals = replaceChild(id, principals, child);
        break;
      case 3:
        properties = replaceChild(id, properties, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // For example, privileges p1 and p2 on object o to principal u, with no properties, print as
    // GRANT p1, p2 ON o TO u;.
    StringBuilder sb = new StringBuilder("GRANT ");
    // SUPER comes right after GRANT, before the privilege list.
    if (superPrivilege) sb.append("SUPER ");
    appendList(sb, privileges, ", ");
    // A null object drops the whole ON part.
    if (object != null) sb.append(" ON ").append(object);
    appendList(sb.append(" TO "), principals, ", ");
    // The PRIVILEGEPROPERTIES clause appears only when a properties list is set.
    if (properties != null) sb.append(" PRIVILEGEPROPERTIES (").append(list2Str(properties, ", ")).append(")");
    return sb.append(";").toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
