package com.aliyun.odps.compiler.operator;

/**
 * The operators of scalar expressions, with the text they are written as and their precedence
 * (a higher precedence binds tighter). ADD and SUBTRACT are binary; PLUS and NEG are their unary
 * forms.
 */
public enum OperatorType {
  OR("OR", 1),
  AND("AND", 2),
  NOT("NOT", 3),
  EQUAL("=", 4),
  EQUAL_NS("<=>", 4),
  NE("<>", 4),
  LT("<", 4),
  LE("<=", 4),
  GT(">", 4),
  GE(">=", 4),
  LIKE("LIKE", 4),
  NOT_LIKE("NOT LIKE", 4),
  RLIKE("RLIKE", 4),
  IS_NULL("IS NULL", 4),
  IS_NOT_NULL("IS NOT NULL", 4),
  BITOR("|", 5),
  BITXOR("^", 6),
  BITAND("&", 7),
  ADD("+", 8),
  SUBTRACT("-", 8),
  MULTIPLY("*", 9),
  DIVIDE("/", 9),
  DIV("DIV", 9),
  MOD("%", 9),
  PMOD("PMOD", 9),
  PLUS("+", 10),
  NEG("-", 10),
  BITNOT("~", 10),
  INDEX("[]", 11);

  private final String text;
  private final int precedence;

  OperatorType(String text, int precedence) {
    this.text = text;
    this.precedence = precedence;
  }

  public String getText() {
    return text;
  }

  public int getPrecedence() {
    return precedence;
  }
}
