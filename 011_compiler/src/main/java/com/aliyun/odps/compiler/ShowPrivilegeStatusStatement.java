/*
 * Syntax node for SHOW ACL and SHOW GRANTS statements. It holds the principal, privilege object
 * and optional privilege properties as plain fields rather than tree children, and toString
 * rebuilds the SQL text from them.
 */
package com.aliyun.odps.compiler;

public class ShowPrivilegeStatusStatement extends AuthorizationStatement {

  public enum Type {
    SHOW_ACL,
    SHOW_GRANTS
  }

  Type type;
  PrivilegePrincipal principal;
  PrivilegeObject privObject;
  SyntaxTreeNodeList<KeyValueProperty> properties;

  public ShowPrivilegeStatusStatement(
      ParseTreeInfo pt,
      Type type, PrivilegePrincipal principal,
      PrivilegeObject object, SyntaxTreeNodeList<KeyValueProperty> properties) {
    super(pt);
    this.type = type;
    this.principal = principal;
    this.privObject = object;
    this.properties = properties;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (type == Type.SHOW_ACL) {
      // The ACL form reads the object's name and type without a null check, so it needs an object.
      sb.append("SHOW ACL FOR ").append(privObject.name).append(" ON TYPE ").append(privObject.type);
    } else {
      sb.append("SHOW GRANTS");
      if (principal != null) {
        sb.append(" ").append(principal);
      }
      if (privObject != null) {
        // An object without a name is printed as a type-only filter.
        if (privObject.name == null) {
          sb.append(" ON TYPE ").append(privObject.type);
        } else {
          sb.append(" ON ").append(privObject);
        }
      }

      // Properties are joined with commas inside PRIVILEGEPROPERTIES (...).
      if (properties != null) {
        sb.append(" PRIVILEGEPROPERTIES (")
            .append(list2Str(properties, ", ")).append(")");
      }
    }
    return sb.append(";").toString();
  }
}
