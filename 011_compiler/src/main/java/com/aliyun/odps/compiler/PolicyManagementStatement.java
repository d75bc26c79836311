package com.aliyun.odps.compiler;

/**
 * PolicyManagementStatement represents either a PUT POLICY statement or a GET POLICY statement,
 * with an optional policy file path and an optional role.
 */
public class PolicyManagementStatement extends Statement {

  /**
   * Type of PolicyManagementStatement, either <code>GET</code> or <code>PUT</code>.
   */
  public enum Type {
    PUT, GET
  }

  private Type type;
  private StringLiteral filePath;
  private Identifier role;

  /**
   * These fields are assigned directly rather than registered as children, unlike other nodes
   * here.
   */
  public PolicyManagementStatement(ParseTreeInfo pt, Type type, StringLiteral file, Identifier role) {
    super(pt);
    this.type = type;
    this.filePath = file;
    this.role = role;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public StringLiteral getFilePath() {
    return filePath;
  }

  public void setFilePath(StringLiteral filePath) {
    this.filePath = filePath;
  }

  public Identifier getRole() {
    return role;
  }

  public void setRole(Identifier role) {
    this.role = role;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  /**
   * For example a PUT with a file path and role r prints as PUT POLICY, then the file literal,
   * then " ON ROLE r;". Type must be set, or "null POLICY" is printed.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(type).append(" POLICY");
    if (filePath != null) {
      sb.append(" ").append(filePath);
    }

    if (role != null) {
      sb.append(" ON ROLE ").append(role);
    }

    sb.append(";");
    return sb.toString();
  }
}
