/*
 * Compiles one logic expression per class against the given column names. For a row of values it
 * reports which expressions hold, so a row can belong to no class, one class or several. Both
 * Classify overloads reuse the classList buffer that the instance holds.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.xlib.common.expression.LogicFunc;
import com.aliyun.odps.xlib.common.expression.LogicFuncLiteral;
import com.aliyun.odps.xlib.common.expression.LogicFuncUtil;

import java.util.ArrayList;

class DataClassification {
  private int nc;
  private LogicFunc[] funcs;
  private ArrayList<Integer> classList;

  public DataClassification(String[] exprClassification,
      String[] colNames) throws Exception {
    nc = exprClassification.length;
    funcs = new LogicFunc[nc];
    for (int i = 0; i < nc; i++) {
      funcs[i] = LogicFuncUtil.create(exprClassification[i], colNames);
    }
    classList = new ArrayList<Integer>();
  }

  public int[] Classify(double[] param) throws Exception {
    return Classify(LogicFuncLiteral.fromDoubleArray(param));
  }

  public int[] Classify(LogicFuncLiteral[] param) throws Exception {
    this.classList.clear();
    for (int i = 0; i < nc; i++) {
      // Indexes are added in ascending order, so the returned array is sorted, and it is empty
      // when nothing matches.
      if (LogicFuncUtil.evaluate(funcs[i], param).weakBooleanValue()) {
        classList.add(new Integer(i));
      }
    }
    int n = classList.size();
    int[] arr = new int[n];
    for (int i = 0; i < n; i++) {
      arr[i] = classList.get(i).intValue();
    }
    return arr;
  }
}
