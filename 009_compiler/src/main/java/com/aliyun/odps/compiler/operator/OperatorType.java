package com.aliyun.odps.compiler.operator;

/**
 * The operators of scalar expressions, with the text they are written as and their precedence
 * (a higher precedence binds tighter). ADD and SUBTRACT are binary; PLUS and NEG are their unary
 * forms. The mode tells how many operands an operator takes and where it stands.
 */
public enum OperatorType {
  OR("OR", 1, Mode.BINARY),
  AND("AND", 2, Mode.BINARY),
  /**
   * NOT binds more loosely than comparisons, so NOT a = b parses as NOT (a = b).
   */
  NOT("NOT", 3, Mode.UNARY),
  /**
   * All comparisons, including LIKE and IS NULL, share one level, so none binds tighter than
   * another.
   */
  EQUAL("=", 4, Mode.BINARY),
  EQUAL_NS("<=>", 4, Mode.BINARY),
  NE("<>", 4, Mode.BINARY),
  LT("<", 4, Mode.BINARY),
  LE("<=", 4, Mode.BINARY),
  GT(">", 4, Mode.BINARY),
  GE(">=", 4, Mode.BINARY),
  LIKE("LIKE", 4, Mode.BINARY),
  NOT_LIKE("NOT LIKE", 4, Mode.BINARY),
  RLIKE("RLIKE", 4, Mode.BINARY),
  NOT_RLIKE("NOT RLIKE", 4, Mode.BINARY),
  IS_NULL("IS NULL", 4, Mode.UNARY_SUFFIX),
  IS_NOT_NULL("IS NOT NULL", 4, Mode.UNARY_SUFFIX),
  /**
   * The bitwise operators bind on three separate levels: & is tighter than ^, and ^ is tighter
   * than |.
   */
  BITOR("|", 5, Mode.BINARY),
  BITXOR("^", 6, Mode.BINARY),
  BITAND("&", 7, Mode.BINARY),
  ADD("+", 8, Mode.BINARY),
  SUBTRACT("-", 8, Mode.BINARY),
  MULTIPLY("*", 9, Mode.BINARY),
  DIVIDE("/", 9, Mode.BINARY),
  DIV("DIV", 9, Mode.BINARY),
  MOD("%", 9, Mode.BINARY),
  PMOD("PMOD", 9, Mode.BINARY),
  /**
   * PLUS shares "+" with ADD, and NEG shares "-" with SUBTRACT; only the mode tells them apart.
   * Both bind tighter than *, so -a * b is (-a) * b.
   */
  PLUS("+", 10, Mode.UNARY),
  NEG("-", 10, Mode.UNARY),
  BITNOT("~", 10, Mode.UNARY),
  /**
   * INDEX binds tightest, so a[i] + 1 indexes first.
   */
  INDEX("[]", 11, Mode.BINARY);

  public enum Mode {
    BINARY, UNARY, UNARY_SUFFIX
  }

  private final String text;
  private final int precedence;
  private final Mode mode;

  OperatorType(String text, int precedence, Mode mode) {
    this.text = text;
    this.precedence = precedence;
    this.mode = mode;
  }

  public Mode getMode() {
    return mode;
  }

  public String getText() {
    return text;
  }

  public int getPrecedence() {
    return precedence;
  }
}
