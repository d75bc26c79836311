/*
 * Represents a constructor call on a user-defined type as a method call named "new" with no base
 * object, optionally in one of two array forms. arraySizeInParams selects the form, and toString
 * rebuilds source text for each form.
 */
package com.aliyun.odps.compiler;

public class NewExpression extends UdtMethodCall {

  private static final String MOCK_NEW_METHOD_NAME = "new";
  /**
   * Null for a plain constructor call; otherwise it marks an array form, as the constructor's
   * comment describes.
   */
  private final Integer arraySizeInParams;

  NewExpression(ParseTreeInfo pt, UdtTypeNameRef className, SyntaxTreeNodeList<Expression> args) {
    this(pt, className, args, null);
  }

  /**
   * 如果arraySizeInParams == null, 则表示不是array
   * 如果arraySizeInParams <= 0, 则表示是array类型, 使用{}构造函数方法
   * 如果arraySizeInParams > 0, 则表示是array类型, 使用()构造函数方法, 并且arraySizeInParams表示前几个参数作为size
   */
  NewExpression(ParseTreeInfo pt, UdtTypeNameRef className, SyntaxTreeNodeList<Expression> args,
                Integer arraySizeInParams) {
    // a new expression has null base object.
    // UDT is built around function call, we mock this as a special "new" method.
    super(null, className, new QualifiedName(pt, new Identifier(pt, MOCK_NEW_METHOD_NAME)), args, null);

    this.arraySizeInParams = arraySizeInParams;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("new ");

    // Plain form: class T with arguments 1 and 2 prints "new T(1, 2)", and a null argument list
    // prints "new T()".
    if (arraySizeInParams == null) {
      sb.append(getClassDecl()).append("(");
      if (getArguments() != null) {
        appendList(sb, getArguments(), ", ");
      }
      sb.append(")");

    } else {

      if (arraySizeInParams > 0) {
        // Only the leading arraySizeInParams arguments are passed to appendWithLength as sizes.
        getClassDecl().appendWithLength(sb, getArguments().subList(0, arraySizeInParams));
      } else {
        // With arraySizeInParams 0 and arguments 1 and 2, this prints "new T { 1, 2 }".
        sb.append(getClassDecl()).append(" {");
        for (int i = arraySizeInParams; i < getArguments().size(); i++) {
          if (i > arraySizeInParams) {
            sb.append(", ");
          }
          sb.append(getArguments().get(i));
        }
        sb.append(" }");
      }

    }

    return sb.toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  Integer getArraySizeInParams() {
    return arraySizeInParams;
  }

}
