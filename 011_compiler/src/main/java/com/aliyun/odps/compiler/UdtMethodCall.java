/*
 * Represents a method call on a user-defined type by reusing the function call's name and argument
 * slots and adding three child slots after them: the receiver expression, the class name and the
 * type arguments. Each setter goes through setChild, which stores the child in both the field and
 * its slot of the tree.
 */
package com.aliyun.odps.compiler;

/**
 * A method call on a user-defined type: context.name(args) on a value, or Class.name(args) on a
 * class, with optional type arguments. Name and arguments are the function call's.
 */
public class UdtMethodCall extends FunctionCall {
  protected static final int CHILD_COUNT = FunctionCall.CHILD_COUNT + 3;

  private Expression context;
  private UdtTypeNameRef classDecl;
  private SyntaxTreeNodeList<TypeDeclaration> typeArgs;

  public UdtMethodCall(Expression context, UdtTypeNameRef classDecl, QualifiedName name,
      SyntaxTreeNodeList<Expression> arguments, SyntaxTreeNodeList<TypeDeclaration> typeArgs) {
    // The call takes the receiver's position when there is a receiver, otherwise the method name's
    // position.
    super(context != null ? context.pt : name.pt, name, arguments, false, false);
    setContext(context);
    setClassDecl(classDecl);
    setTypeArgs(typeArgs);
  }

  public Expression getContext() {
    return context;
  }

  public void setContext(Expression context) {
    setChild(FunctionCall.CHILD_COUNT, context);
  }

  public UdtTypeNameRef getClassDecl() {
    return classDecl;
  }

  public void setClassDecl(UdtTypeNameRef classDecl) {
    setChild(FunctionCall.CHILD_COUNT + 1, classDecl);
  }

  public SyntaxTreeNodeList<TypeDeclaration> getTypeArgs() {
    return typeArgs;
  }

  public void setTypeArgs(SyntaxTreeNodeList<TypeDeclaration> typeArgs) {
    setChild(FunctionCall.CHILD_COUNT + 2, typeArgs);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // Ids are offset by the parent's child count, so offsets 0 to 2 are this class's slots and
    // every other id, including the function call's own, goes to super.
    switch (id - FunctionCall.CHILD_COUNT) {
      case 0:
        context = replaceChild(id, context, child);
        break;
      case 1:
        classDecl = replaceChild(id, classDecl, child);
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
  public StringBuilder toString(StringBuilder buf) {
    // Prints the receiver when present, otherwise the class name, giving forms like obj.bar(x) or
    // Foo.bar<T>(x); null arguments still print "()".
    buf.append(context != null ? context : classDecl).append('.').append(getName().getName());
    if (typeArgs != null) {
      buf.append('<');
      appendList(buf, typeArgs, ", ");
      buf.append('>');
    }
    buf.append('(');
    if (getArguments() != null) {
      appendList(buf, getArguments(), ", ");
    }
    return buf.append(')');
  }
}
