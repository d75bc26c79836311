/*
 * Tells whether a filter guarantees that a given expression is non-null, using the patterns
 * described below. A fresh detector scans the filter. The not flag tracks whether the current node
 * sits under an odd number of NOT operators. invalid is set once an unnegated OR or a negated AND
 * is met, and after that every visit answers false. Child results are combined with OR, and a null
 * result counts as false.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.operator.OperatorType;

/*
  detect nonNull filter
  CASE 1:

    exp IS NOT NULL

  or

    NOT (exp IS NULL)

  CASE 2:

    exp IS NOT NULL AND OTHER

  or

    NOT (exp IS NULL OR OTHER)
*/

public class NotNullDetector extends TreeScanner<Boolean, Void> {

  private Expression notNullExp;
  private boolean not = false;
  private boolean invalid = false;


  static boolean test(Expression expression, Expression filter) {
    // A non-null literal can never be null, so no filter is needed.
    if (expression instanceof Literal && !(expression instanceof Null)) {
      return true;
    }

    if (filter == null) {
      return false;
    }

    return new NotNullDetector(expression).scan(filter, null);
  }


  private NotNullDetector(Expression expression) {
    notNullExp = expression;
  }


  @Override
  public Boolean visit(IsNull t, Void v) {
    //CASE 1
    return !invalid
      && ((not && !t.isNot() && t.getExpression().equals(notNullExp))
         || (!not && t.isNot() && t.getExpression().equals(notNullExp)));
  }

  @Override
  public Boolean visit(UnaryExpression t, Void v) {
    if (invalid || t.getOperator().type() == OperatorType.NEG) {
      //do "-exp" is not supported
      return false;
    }

    if (t.getOperator().type() == OperatorType.NOT) {
      // Flipped before the operand is scanned and flipped back afterwards, so the negation applies
      // only inside this subtree.
      not = !not;
    } else if (!not && t.getOperator().type() == OperatorType.IS_NOT_NULL) {
      if (t.getExpression().equals(notNullExp)) {
        //CASE 1
        return true;
      }
    } else if (not && t.getOperator().type() == OperatorType.IS_NULL) {
      if (t.getExpression().equals(notNullExp)) {
        //CASE 1
        return true;
      }
    }

    Boolean ok = super.visit(t, v);
    if (t.getOperator().type() == OperatorType.NOT) {
      not = !not;
    }

    return !invalid && ok != null && ok.booleanValue();
  }

  @Override
  public Boolean visit(BinaryExpression t, Void v) {
    // Any other binary operator, such as a comparison, yields false without looking inside.
    if (invalid || t.getOperator().type() != OperatorType.OR
        && t.getOperator().type() != OperatorType.AND) {
      return false;
    }

    if (!not && t.getOperator().type() == OperatorType.OR) {
      // an OR cannot guarantee non-null
      this.invalid = true;
      return false;
    } else if (not && t.getOperator().type() == OperatorType.AND) {
      // a negated AND cannot guarantee non-null
      this.invalid = true;
      return false;
    } else {

      // Example: for expression a and filter "a IS NOT NULL AND b > 0", the AND scans both sides.
      // The left side returns true and the comparison returns false, so reduce gives true.
      return super.visit(t, null);
    }
  }

  @Override
  protected Boolean scan(SyntaxTreeNode t, Void v) {
    Boolean ret = super.scan(t, v);
    return ret == null ? false : ret.booleanValue();
  }

  @Override
  public Boolean reduce(Boolean r1, Boolean r2) {
    return r1 || r2;
  }

}
