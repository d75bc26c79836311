/*
 * Statement node that kills an instance, or asks for its status, where the instance is named by an
 * identifier. Only the identifier is a child, in slot 0; the action type is a plain field set by
 * the constructor.
 */
package com.aliyun.odps.compiler;

public class InstanceManagementStatement extends Statement {
  public enum Type {
    KILL, STATUS
  }


  protected static final int CHILD_COUNT = 1;

  InstanceManagementStatement.Type type;
  Identifier instanceId;

  public InstanceManagementStatement(ParseTreeInfo pt, InstanceManagementStatement.Type type, Identifier instanceId) {
    super(pt);
    this.type = type;
    setInstanceId(instanceId);
  }

  public void setInstanceId(Identifier instanceId) {
    setChild(0, instanceId);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        instanceId = replaceChild(id, instanceId, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Prints the enum constant name, so a KILL of instance abc reads KILL abc;.
    return type + " " + instanceId + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
