/*
 * Holds a REVOKE statement that removes privileges, optionally on an object, from one or more
 * principals, with an optional SUPER flag and privilege properties. toString prints it back as
 * text. flatten splits a revoke with several principals into one statement per principal.
 */
package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.List;

public class RevokePrivilegesStatement extends AuthorizationStatement {

  public RevokePrivilegesStatement(ParseTreeInfo pt, boolean isSuper,
                                   SyntaxTreeNodeList<Privilege> privileges,
                                   PrivilegeObject privObject,
                                   SyntaxTreeNodeList<PrivilegePrincipal> principals,
                                   SyntaxTreeNodeList<KeyValueProperty> properties) {
    super(pt);
    this.isSuper = isSuper;
    this.privileges = privileges;
    this.privObject = privObject;
    this.principals = principals;
    this.properties = properties;
  }

  boolean isSuper;
  SyntaxTreeNodeList<Privilege> privileges;
  PrivilegeObject privObject;
  SyntaxTreeNodeList<PrivilegePrincipal> principals;
  SyntaxTreeNodeList<KeyValueProperty> properties;

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("REVOKE ");
    if (isSuper) sb.append("SUPER ");
    appendList(sb, privileges, ", ");
    if (privObject != null) sb.append(" ON ").append(privObject);
    sb.append(" FROM ");
    appendList(sb, principals, ", ");
    // Properties are printed whenever the list is non-null, whatever its size.
    if (properties != null) sb.append(" PRIVILEGEPROPERTIES (").append(list2Str(properties, ", ")).append(")");
    sb.append(";");
    return sb.toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public List<Statement> flatten() {
    // Returns null when there is at most one principal, meaning no split is needed. For principals
    // a and b it returns two statements. Both hold the same privileges, object and properties
    // instances as this one, and each has a one-element principal list.
    if (principals.size() > 1) {
      List<Statement> result = new ArrayList<Statement>(principals.size());
      for (PrivilegePrincipal principal : principals) {
        // Split statements keep the isSuper flag of the original.
        result.add(new RevokePrivilegesStatement(this.pt,
                isSuper, privileges, privObject,
                new SyntaxTreeNodeList<>(principal), properties));
      }
      return result;
    }
    return null;
  }
}
