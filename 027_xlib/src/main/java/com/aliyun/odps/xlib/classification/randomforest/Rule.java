/*
 * Holds one split condition or class value: a comparison symbol plus either a double for numeric
 * attributes or a NominalType of rows for nominal ones. Symbol maps each comparison to the integer
 * code stored in the table and back.
 */
package com.aliyun.odps.xlib.classification.randomforest;

public class Rule {

  /**
   * 符号
   */
  public enum Symbol {
    /* 符号值为1 */
    EQUAL(1),

    /* 符号值为2 */
    LESSEQUAL(2),

    /* 符号值为3 */
    GREATER(3),

    /* 符号值为4 */
    UNEQUAL(4),

    /* 符号值为5 */
    LESS(5),

    /* 符号值为6 */
    GREATEREQUAL(6);

    private Symbol(int index) {
      mIndex = index;
    }

    /**
     * 返回符号对应的数字表示
     * 
     * @return 符号的数字表示
     */
    public int value() {
      // NodeWriter stores this code in column 9 of rule rows.
      return this.mIndex;
    }

    /**
     * 返回符号的字符串表示
     * 
     * @return 符号的字符串表示
     */
    public String toString() {
      // Operator padded with one space on each side, e.g. EQUAL gives " = "; every constant has a
      // code from 1 to 6, so the default branch is never reached.
      switch (mIndex) {

        case 1:
          return " = ";

        case 2:
          return " <= ";

        case 3:
          return " > ";

        case 4:
          return " != ";

        case 5:
          return " < ";

        case 6:
          return " >= ";

        default:
          return null;
      }
    }

    /**
     * 将数字代表的符号转化为Symbol类型
     * 
     * @param index
     *            数字表示的符号位
     * @return Symbol类型的符号
     */
    public static Symbol valueOf(int index) {

      // Reverse of value(); any int outside 1 to 6 gives null, which NodeReader turns into an
      // error. This overload takes an int, unlike the enum's built-in valueOf(String).
      switch (index) {
        case 1:
          return Symbol.EQUAL;

        case 2:
          return Symbol.LESSEQUAL;

        case 3:
          return Symbol.GREATER;

        case 4:
          return Symbol.UNEQUAL;

        case 5:
          return Symbol.LESS;

        case 6:
          return Symbol.GREATEREQUAL;

        default:
          return null;
      }
    }

    private int mIndex = -1;
  }

  public Symbol mSymbol = null;

  /**
   * Used when the attribute is numeric; otherwise mNominalValue holds the values.
   */
  public double mNumericValue;
  public NominalType mNominalValue = null;
}
