/*
 * Holds one job counter value as exactly one of three kinds: a number, a string or an exception
 * marker. The static factory that builds it picks the kind. The private constructor keeps the kind
 * and its matching value in step, and Gson reads and writes it through CounterValueAdapter.
 */
package com.aliyun.odps.sqltask.job;

import com.google.gson.annotations.JsonAdapter;

@JsonAdapter(CounterValueAdapter.class)
public class CounterValue {

  public static CounterValue getInstance(String value) {
    return new CounterValue(null, value, CounterValueType.STRING);
  }

  public static CounterValue getInstance(Number value) {
    return new CounterValue(value, null, CounterValueType.NUMERIC);
  }

  public static CounterValue getExceptionInstance() {
    return new CounterValue(null, null, CounterValueType.EXCEPTION);
  }
  private CounterValueType type;


  private Number numericValue;
  private String stringValue;

  private CounterValue(Number numericValue, String stringValue, CounterValueType type) {
    this.numericValue = numericValue;
    this.stringValue = stringValue;
    this.type = type;
  }

  public boolean isException() {
    return type == CounterValueType.EXCEPTION;
  }
  public boolean isNumeric() {
    return type == CounterValueType.NUMERIC;
  }

  public boolean isString() {
    return type == CounterValueType.STRING;
  }

  public Number getNumericValue() {
    return numericValue;
  }

  public String getStringValue() {
    return stringValue;
  }

  /**
   * The numeric case goes through String.valueOf, so a numeric instance built from a null Number
   * prints "null". The final empty string is reached only when type matches none of the three
   * kinds.
   */
  @Override
  public String toString() {
    if (isNumeric()) {
      return String.valueOf(getNumericValue());
    }
    if (isString()) {
      return getStringValue();
    }
    if (isException()) {
      return "exception";
    }
    return "";
  }
}
