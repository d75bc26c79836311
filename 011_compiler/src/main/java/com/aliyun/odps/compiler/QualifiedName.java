/*
 * Syntax tree node for a name with an optional project prefix. The project is child slot 0 and the
 * name is child slot 1. equals, hashCode and toString treat a null project as "no prefix", so the
 * node prints as "project.name" or just "name".
 */
package com.aliyun.odps.compiler;

public class QualifiedName extends SyntaxTreeNode {
  private Identifier projectName;
  private Identifier name;

  /**
   * Builds a node with Token.EOF as its parse info, wrapping both strings in new Identifier nodes.
   */
  QualifiedName(String projectName, String name) {
    this(Token.EOF, new Identifier(projectName), new Identifier(name));
  }

  /**
   * Single-part name with no project; the identifier shares this node's parse info.
   */
  public QualifiedName(ParseTreeInfo pt, String name) {
    this(pt, null, new Identifier(pt, name));
  }

  QualifiedName(ParseTreeInfo pt, Identifier name) {
    this(pt, null, name);
  }

  QualifiedName(ParseTreeInfo pt, Identifier projectName, Identifier name) {
    super(pt);
    // The name is required while the project may be null, so equals and hashCode call name without
    // a null check.
    assert name != null; /* projectName can be null */
    setProjectName(projectName);
    setName(name);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        projectName = replaceChild(id, projectName, child);
        break;

      case 1:
        name = replaceChild(id, name, child);
        break;

      default:
        super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  public Identifier getProjectName() {
    return projectName;
  }

  public void setProjectName(Identifier projectName) {
    setChild(0, projectName);
  }

  public Identifier getName() {
    return name;
  }

  public void setName(Identifier name) {
    setChild(1, name);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    QualifiedName name1 = (QualifiedName) o;

    if (projectName != null ? !projectName.equals(name1.projectName) : name1.projectName != null)
      return false;
    return name.equals(name1.name);
  }

  @Override
  public int hashCode() {
    int result = projectName != null ? projectName.hashCode() : 0;
    result = 31 * result + name.hashCode();
    return result;
  }

  /**
   * Appends into the given buffer and returns it, so the project's text, the dot and the name can
   * all be written into one builder.
   */
  public StringBuilder toString(StringBuilder buf) {
    if (projectName != null) {
      projectName.toString(buf).append('.');
    }
    return buf.append(name);
  }

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }
}
