/*
 * Nominal rule values: whole rule rows plus the column holding each value.
 */
package com.aliyun.odps.xlib.classification.randomforest;

import java.util.ArrayList;

public class NominalType {

  public int mAttrIndex;
  public ArrayList<Object[]> mRecords = null;// 决策树模板的时候，存放Object[]！
}
