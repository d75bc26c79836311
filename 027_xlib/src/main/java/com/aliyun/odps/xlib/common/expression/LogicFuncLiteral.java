/*
 * Represents a value in logic expressions: a double, a string or null, with each constructor
 * filling both value slots. Type tests compare against EPSILON instead of using exact equality, so
 * values lying just off 0, 1 or a whole number still count as boolean, long or int. Checked
 * accessors throw when the type does not fit, while the NoCheck variants read the raw slots
 * whatever the type. A separate flag records a declared function return type, independent of the
 * stored value.
 */
package com.aliyun.odps.xlib.common.expression;

public class LogicFuncLiteral {
  LogicFuncLiteralType literalType;
  public Double dblLiteral;
  public String strLiteral;
  /**
   * Tolerance for the near-integer tests. Doubles of magnitude 64 or more are spaced wider than
   * 1e-14, so for them only exact whole numbers pass.
   */
  public static final double EPSILON = 1e-14;

  public LogicFuncLiteral() {
    super();
    this.literalType = LogicFuncLiteralType.NullLiteral;
    this.strLiteral = "";
    this.dblLiteral = 0.0d;
  }

  /**
   * Copies type and both values; the declared-type flag is not copied and starts at 0.
   */
  public LogicFuncLiteral(LogicFuncLiteral b) {
    super();
    this.literalType = b.literalType;
    this.dblLiteral = b.dblLiteral;
    this.strLiteral = b.strLiteral;
  }

  public LogicFuncLiteral(String s) {
    super();
    this.literalType = LogicFuncLiteralType.StringLiteral;
    this.strLiteral = s;
    this.dblLiteral = 0.0d;
  }

  public LogicFuncLiteral(double d) {
    super();
    this.literalType = LogicFuncLiteralType.DoubleLiteral;
    this.dblLiteral = d;
    this.strLiteral = "";
  }

  /**
   * Wraps each element as a numeric literal; an empty input yields an empty array.
   */
  public static LogicFuncLiteral[] fromDoubleArray(double[] dbArr) {
    LogicFuncLiteral[] literalArr = new LogicFuncLiteral[dbArr.length];
    for (int i = 0; i < dbArr.length; i++) {
      literalArr[i] = new LogicFuncLiteral(dbArr[i]);
    }
    return literalArr;
  }

  public boolean isNumeric() {
    return (this.literalType == LogicFuncLiteralType.DoubleLiteral);
  }

  public boolean isString() {
    return (this.literalType == LogicFuncLiteralType.StringLiteral);
  }

  public boolean isNull() {
    return (this.literalType == LogicFuncLiteralType.NullLiteral);
  }

  public boolean isBoolean() {
    // Only numeric literals within EPSILON of 0 or 1 count, so a null literal is not boolean here
    // even though booleanValue reads it as false.
    if (isNumeric()) {
      if (Math.abs(this.dblLiteral) < this.EPSILON
          || Math.abs(this.dblLiteral - 1) < this.EPSILON) {
        return true;
      }
    }
    return false;
  }

  public boolean isLong() {
    if (!isNumeric()) return false;
    if (Math.abs(this.dblLiteral - this.dblLiteral.longValue()) < this.EPSILON) {
      return true;
    }
    // longValue truncates toward zero, so 4.999999999999999 gives 4 and a difference just under 1;
    // this test catches it.
    if (Math.abs(this.dblLiteral - this.dblLiteral.longValue() - 1) < this.EPSILON) {
      return true;
    }
    // Mirror case for negatives: -4.999999999999999 truncates to -4, a difference just above -1.
    if (Math.abs(this.dblLiteral - this.dblLiteral.longValue() + 1) < this.EPSILON) {
      return true;
    }
    return false;
  }

  /**
   * Same three-way test as isLong, but against int truncation.
   */
  public boolean isInt() {
    if (!isNumeric()) return false;
    // assume not intValue() >= 2^31
    if (Math.abs(this.dblLiteral - this.dblLiteral.intValue()) < this.EPSILON) {
      return true;
    }
    if (Math.abs(this.dblLiteral - this.dblLiteral.intValue() - 1) < this.EPSILON) {
      return true;
    }
    if (Math.abs(this.dblLiteral - this.dblLiteral.intValue() + 1) < this.EPSILON) {
      return true;
    }
    return false;
  }

  public double doubleValue() throws Exception {
    if (!isNumeric()) {
      throw new Exception("Literal not double");
    }
    return this.dblLiteral;
  }

  public String stringValue() throws Exception {
    if (!isString()) {
      throw new Exception("Literal not string");
    }
    return this.strLiteral;
  }

  /**
   * Strict: a numeric value must lie within EPSILON of 1 or 0, so 0.5 throws.
   */
  public boolean booleanValue() throws Exception {
    if (isString()) {
      throw new Exception("Literal be string");
    } else if (isNull()) {
      return false;
    } else if (Math.abs(this.dblLiteral - 1) < this.EPSILON) {
      return true;
    } else if (Math.abs(this.dblLiteral - 0) < this.EPSILON) {
      return false;
    } else {
      throw new Exception("Literal not boolean");
    }
  }

  /**
   * Lenient: any numeric value not within EPSILON of 0 is true, so 0.5 and -3 both give true.
   */
  public boolean weakBooleanValue() throws Exception {
    if (isString()) {
      throw new Exception("Literal be string");
    } else if (isNull()) {
      return false;
    } else if (Math.abs(this.dblLiteral - 0) < this.EPSILON) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * The isLong guard means Math.round is reached only for values already within EPSILON of an
   * integer.
   */
  public long longValue() throws Exception {
    if (!isLong())
      throw new Exception("Literal not long");
    if (Math.abs(this.dblLiteral - this.dblLiteral.longValue()) < this.EPSILON) {
      return this.dblLiteral.longValue();
    } else {
      // Rounds a value lying just off an integer to it, so 4.999999999999999 gives 5.
      return Math.round(this.dblLiteral);
    }
  }

  public int intValue() throws Exception {
    if (!isInt())
      throw new Exception("Literal not int");
    // assume not intValue() >= 2^31
    if (Math.abs(this.dblLiteral - this.dblLiteral.intValue()) < this.EPSILON) {
      return this.dblLiteral.intValue();
    } else {
      return (int) Math.round(this.dblLiteral);
    }
  }

  /**
   * The NoCheck accessors skip the type test; on a string literal this returns the 0.0 set by the
   * constructor.
   */
  public double doubleValueNoCheck() {
    return this.dblLiteral;
  }

  public String stringValueNoCheck() {
    return this.strLiteral;
  }

  /**
   * Unlike booleanValue, anything not within EPSILON of 1 gives false, including 0.5 and null
   * literals, which hold 0.0.
   */
  public boolean booleanValueNoCheck() {
    if (Math.abs(this.dblLiteral - 1) < this.EPSILON) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Without the isLong guard, a non-integral value is rounded to nearest, so 2.4 gives 2 and 2.6
   * gives 3.
   */
  public long longValueNoCheck() {
    if (Math.abs(this.dblLiteral - this.dblLiteral.longValue()) < this.EPSILON) {
      return this.dblLiteral.longValue();
    } else {
      return Math.round(this.dblLiteral);
    }
  }

  public int intValueNoCheck() {
    // assume not intValue() >= 2^31
    if (Math.abs(this.dblLiteral - this.dblLiteral.intValue()) < this.EPSILON) {
      return this.dblLiteral.intValue();
    } else {
      return (int) Math.round(this.dblLiteral);
    }
  }

  // function returned type
  private transient int declaredTypeFlag = 0; // 1 for boolean, 2 for double
  /**
   * The declared type is kept apart from literalType, so a literal holding any value can be
   * declared boolean or double.
   */
  public boolean isDeclaredBoolean() {
    return (this.declaredTypeFlag == 1);
  }
  public void declareBoolean() {
    this.declaredTypeFlag = 1;
  }
  public boolean isDeclaredDouble() {
    return (this.declaredTypeFlag == 2);
  }
  public void declareDouble() {
    this.declaredTypeFlag = 2;
  }
}
