/*
 * The common contract of the regression model classes: a JSON form and a __repr__ text form.
 */
package com.aliyun.odps.xlib.regression;

interface RegressionModelInterface {

  public String toJson();

  public String __repr__();
}
