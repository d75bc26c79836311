/*
 * Holds a written class name as three tree children (the package parts, the class identifier and
 * the type arguments) plus an array dimension count kept outside the children. getFullClassName
 * gives the dotted name that both string forms build on. toString adds the type arguments and one
 * "[]" per dimension, while appendWithLength adds one bracketed length per given expression.
 */
package com.aliyun.odps.compiler;

import java.util.List;

/**
 * The name of a user-defined class as written: package, class name, type arguments and array
 * dimensions, such as java.util.Map<String, Long>[].
 */
public class UdtTypeNameRef extends Expression {
  /**
   * Children are numbered 0 for the package, 1 for the class name and 2 for the type arguments.
   */
  protected static final int CHILD_COUNT = 3;

  private SyntaxTreeNodeList<Identifier> packageName;
  private Identifier className;
  private SyntaxTreeNodeList<UdtTypeDeclaration> typeArgs;
  private int arrayDimension;

  public UdtTypeNameRef(ParseTreeInfo pt, SyntaxTreeNodeList<Identifier> packageName, Identifier className,
      SyntaxTreeNodeList<UdtTypeDeclaration> typeArgs, int arrayDimension) {
    super(pt);
    setPackageName(packageName);
    setClassName(className);
    setTypeArgs(typeArgs);
    this.arrayDimension = arrayDimension;
  }

  public UdtTypeNameRef(ParseTreeInfo pt, SyntaxTreeNodeList<Identifier> packageName, Identifier className,
      SyntaxTreeNodeList<UdtTypeDeclaration> typeArgs) {
    this(pt, packageName, className, typeArgs, 0);
  }

  /**
   * The array type of arrayDimension dimensions over the element class named by elementName.
   */
  public UdtTypeNameRef(UdtTypeNameRef elementName, int arrayDimension) {
    // Passes the element's own package, class and type-argument nodes rather than new ones,
    // keeping its position and changing only the dimension.
    this(elementName.pt, elementName.packageName, elementName.className, elementName.typeArgs,
        arrayDimension);
  }

  public SyntaxTreeNodeList<Identifier> getPackageName() {
    return packageName;
  }

  public void setPackageName(SyntaxTreeNodeList<Identifier> packageName) {
    setChild(0, packageName);
  }

  public Identifier getClassName() {
    return className;
  }

  public void setClassName(Identifier className) {
    setChild(1, className);
  }

  public SyntaxTreeNodeList<UdtTypeDeclaration> getTypeArgs() {
    return typeArgs;
  }

  public void setTypeArgs(SyntaxTreeNodeList<UdtTypeDeclaration> typeArgs) {
    setChild(2, typeArgs);
  }

  public int getArrayDimension() {
    return arrayDimension;
  }

  public void setArrayDimension(int arrayDimension) {
    this.arrayDimension = arrayDimension;
  }

  /**
   * The class name with package, without type arguments or dimensions, as Class.forName takes it.
   */
  public String getFullClassName() {
    StringBuilder buf = new StringBuilder();
    if (packageName != null) {
      for (Identifier p : packageName) {
        // Each package part is followed by a dot: java, util and Map give "java.util.Map"; with no
        // package, only the class name is returned.
        buf.append(p.name).append('.');
      }
    }
    return buf.append(className.name).toString();
  }

  private StringBuilder appendNameAndTypeArgs(StringBuilder buf) {
    buf.append(getFullClassName());
    // A null or empty type-argument list adds no angle brackets, so only the name is printed.
    if (typeArgs != null && !typeArgs.isEmpty()) {
      buf.append('<');
      appendList(buf, typeArgs, ", ");
      buf.append('>');
    }
    return buf;
  }

  /**
   * Appends the name with one length per dimension, as in new T[2][3].
   */
  public StringBuilder appendWithLength(StringBuilder buf, List<Expression> lengths) {
    appendNameAndTypeArgs(buf);
    // The bracket count follows the lengths given, not arrayDimension: lengths 2 and 3 give
    // T[2][3].
    for (Expression length : lengths) {
      buf.append('[').append(length).append(']');
    }
    return buf;
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        packageName = replaceChild(id, packageName, child);
        break;
      case 1:
        className = replaceChild(id, className, child);
        break;
      case 2:
        typeArgs = replaceChild(id, typeArgs, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    StringBuilder buf = appendNameAndTypeArgs(new StringBuilder());
    // With dimension 2, java.util.Map<String, Long> prints as java.util.Map<String, Long>[][];
    // dimension 0 adds nothing.
    for (int i = 0; i < arrayDimension; i++) {
      buf.append("[]");
    }
    return buf.toString();
  }
}
