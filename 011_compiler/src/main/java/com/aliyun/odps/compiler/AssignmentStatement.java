/*
 * Syntax node for assigning to a variable, optionally with a declared type and optionally cached.
 * The variable, the type declaration and the right side occupy child slots 0 to 2, and every
 * change to them goes through setChild. The cache flag and its key-value properties are plain
 * fields outside the child slots. The statement counts as DML.
 */
package com.aliyun.odps.compiler;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AssignmentStatement extends Statement {
  protected static final int CHILD_COUNT = 3;

  /** The cache setting keys that a compile command may give for a cached variable. */
  public static final Set<String> CACHE_SETTING_KEYS =
      Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("cache", "cache_expiration")));

  private Variable lhs;
  private TypeDeclaration typeDeclaration;
  private Expression rhs;
  private boolean cache;
  private SyntaxTreeNodeList<KeyValueProperty> cacheProperties;

  public AssignmentStatement(Variable lhs, TypeDeclaration typeDeclaration, Expression rhs, boolean cache, SyntaxTreeNodeList<KeyValueProperty> cacheProperties) {
    // The position comes from the variable, so lhs must not be null.
    super(lhs.pt);
    setLHS(lhs);
    setTypeDeclaration(typeDeclaration);
    setRHS(rhs);
    this.cache = cache;
    // The cache properties are stored as a field, not attached as a child node.
    this.cacheProperties = cacheProperties;
  }
  public AssignmentStatement(Variable lhs, TypeDeclaration typeDeclaration, Expression rhs) {
    // An assignment built this way is never cached and has no cache properties.
    this(lhs, typeDeclaration, rhs, false, null);
  }


  public Variable getLHS() {
    return lhs;
  }

  public void setLHS(Variable lhs) {
    setChild(0, lhs);
  }

  public TypeDeclaration getTypeDeclaration() {
    return typeDeclaration;
  }

  public void setTypeDeclaration(TypeDeclaration typeDeclaration) {
    setChild(1, typeDeclaration);
  }

  public Expression getRHS() {
    return rhs;
  }

  public void setRHS(Expression rhs) {
    setChild(2, rhs);
  }

  public boolean isCache() {
    return cache;
  }

  public SyntaxTreeNodeList<KeyValueProperty> getCacheProperties() {
    return cacheProperties;
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        lhs = replaceChild(id, lhs, child);
        break;
      case 1:
        typeDeclaration = replaceChild(id, typeDeclaration, child);
        break;
      case 2:
        rhs = replaceChild(id, rhs, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public Category getCategory() {
    return Category.DML;
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder().append(lhs);
    // With no type declaration, the type is left out and the text goes straight to " := ".
    if (typeDeclaration != null) {
      buf.append(' ').append(typeDeclaration);
    }
    buf.append(" := ");
    if (cache) {
      buf.append("CACHE ");
      // Without properties this prints "@v := CACHE ON expr;". With properties it prints "@v :=
      // CACHE WITH (k1, k2) ON expr;", each property in its own text.
      if (cacheProperties != null) {
        appendList(buf.append("WITH ("), cacheProperties, ", ").append(") ");
      }
      buf.append("ON ");
    }
    return buf.append(rhs).append(';').toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
