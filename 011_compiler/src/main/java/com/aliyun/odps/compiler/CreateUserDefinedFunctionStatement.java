/*
 * CREATE [TEMPORARY] FUNCTION statement node, classed as DDL. Its function name, class path and
 * resource list sit in child slots 0 to 2, set through setChild. The temporary flag is a plain
 * field. toString rebuilds the statement and prints the qualified name when the identifier belongs
 * to one.
 */
package com.aliyun.odps.compiler;

public class CreateUserDefinedFunctionStatement extends Statement {
  /**
   * Three child slots; temporary is not a child.
   */
  protected static final int CHILD_COUNT = 3;

  private Identifier functionName;
  private StringLiteral classPath;
  private SyntaxTreeNodeList<StringLiteral> resources;
  /**
   * Set only by the constructor; it adds TEMPORARY to the printed statement.
   */
  private boolean temporary;

  public CreateUserDefinedFunctionStatement(ParseTreeInfo pt, Identifier functionName, StringLiteral classPath, SyntaxTreeNodeList<StringLiteral> resources, boolean temporary) {
    super(pt);
    setFunctionName(functionName);
    setClassPath(classPath);
    setResources(resources);
    this.temporary = temporary;
  }

  public Identifier getFunctionName() {
    return functionName;
  }

  public void setFunctionName(Identifier functionName) {
    setChild(0, functionName);
  }

  public StringLiteral getClassPath() {
    return classPath;
  }

  public void setClassPath(StringLiteral classPath) {
    setChild(1, classPath);
  }

  public SyntaxTreeNodeList<StringLiteral> getResources() {
    return resources;
  }

  public void setResources(SyntaxTreeNodeList<StringLiteral> resources) {
    setChild(2, resources);
  }

  public boolean isTemporary() {
    return temporary;
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        // a name given inside its qualified name stays there, where the DDL collector reads its project
        functionName = child != null && child.getParent() instanceof QualifiedName
            ? (Identifier) child : replaceChild(id, functionName, child);
        break;
      case 1:
        // The class path and resources always go through replaceChild; only the name has the
        // special case above.
        classPath = replaceChild(id, classPath, child);
        break;
      case 2:
        resources = replaceChild(id, resources, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public Category getCategory() {
    return Category.DDL;
  }

  @Override
  public String toString() {
    // Printing the parent keeps a project prefix that the bare identifier would drop.
    SyntaxTreeNode name = functionName.getParent() instanceof QualifiedName
        ? functionName.getParent() : functionName;
    // For example, temporary f with class 'C' and resource 'r.jar' prints as CREATE TEMPORARY
    // FUNCTION f AS 'C' USING 'r.jar'; the resources are joined with ", ".
    return "CREATE " + (temporary ? "TEMPORARY " : "") + "FUNCTION " + name + " AS " + classPath
        + " USING " + list2Str(resources, ", ") + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
