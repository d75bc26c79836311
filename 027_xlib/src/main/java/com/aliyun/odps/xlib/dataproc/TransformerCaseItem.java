/*
 * Mutable holder for one case branch, all as strings: the name of the produced variable, the
 * expression, and that variable's type.
 */
package com.aliyun.odps.xlib.dataproc;

/**
 * 表示一个分支信息：输入表达式、输出变量名、输出变量类型
 * 
 */

public class TransformerCaseItem {

  private String newVariableName;
  private String expression;
  private String newVaribleType;

  public TransformerCaseItem(String newVariableName, String expression,
      String newVaribleType) {
    this.newVariableName = newVariableName;
    this.expression = expression;
    this.newVaribleType = newVaribleType;
  }

  /**
   * The type defaults to an empty string rather than null until setNewVaribleType changes it.
   */
  public TransformerCaseItem(String newVariableName, String expression) {
    this.newVariableName = newVariableName;
    this.expression = expression;
    this.newVaribleType = "";
  }

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  public String getNewVariableName() {
    return newVariableName;
  }

  public void setNewVariableName(String newVariableName) {
    this.newVariableName = newVariableName;
  }

  public String getNewVaribleType() {
    return newVaribleType;
  }

  public void setNewVaribleType(String newVaribleType) {
    this.newVaribleType = newVaribleType;
  }
  
 
}
