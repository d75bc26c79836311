/*
 * Compiles one logic expression over named columns and tests rows against it. A row can arrive as
 * doubles, as literals, or as a boxed list paired with per-column type codes or classes. Every
 * form is turned into a LogicFuncLiteral array and handed to the literal overload, which evaluates
 * the expression and reads its weak boolean value.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.xlib.common.expression.LogicFunc;
import com.aliyun.odps.xlib.common.expression.LogicFuncLiteral;
import com.aliyun.odps.xlib.common.expression.LogicFuncUtil;

import java.io.IOException;
import java.util.ArrayList;

class DataFilter {
  private LogicFunc func;

  public DataFilter(String exprCondition, String[] colNames)
      throws Exception {
    func = LogicFuncUtil.create(exprCondition, colNames);
  }

  public boolean SatisfyCondition(double[] param) throws IOException,
  Exception {
    return SatisfyCondition(LogicFuncLiteral.fromDoubleArray(param));
  }

  public boolean SatisfyCondition(LogicFuncLiteral[] param)
      throws IOException, Exception {
    return LogicFuncUtil.evaluate(func, param).weakBooleanValue();
  }

  /**
   * Each types[i] code picks the cast applied to param.get(i), so types must be at least as long
   * as param. A boxed value that does not match its code throws ClassCastException. A code other
   * than B, D, F, I, L or S leaves that slot null.
   */
  public boolean SatisfyCondition(ArrayList param, char[] types)
      throws IOException, Exception {
    int n = param.size();
    LogicFuncLiteral[] fparam = new LogicFuncLiteral[n];
    for (int i = 0; i < n; i++) {
      switch (types[i]) {
      case 'B':
        fparam[i] = new LogicFuncLiteral(((Byte) param.get(i)).byteValue());
        break;
      case 'D':
        fparam[i] = new LogicFuncLiteral(((Double) param.get(i))
            .doubleValue());
        break;
      case 'F':
        fparam[i] = new LogicFuncLiteral(((Float) param.get(i)).floatValue());
        break;
      case 'I':
        fparam[i] = new LogicFuncLiteral(((Integer) param.get(i)).intValue());
        break;
      case 'L':
        fparam[i] = new LogicFuncLiteral(((Long) param.get(i)).longValue());
        break;
      case 'S':
        fparam[i] = new LogicFuncLiteral(((Short) param.get(i)).shortValue());
        break;
      }
    }
    return SatisfyCondition(fparam);
  }

  /**
   * This overload does the same conversion, keyed by class identity. The wrapper classes are
   * final, so == matches exactly. Any other class leaves the slot null.
   */
  public boolean SatisfyCondition(ArrayList param, Class[] types)
      throws IOException, Exception {
    int n = param.size();
    LogicFuncLiteral[] fparam = new LogicFuncLiteral[n];
    for (int i = 0; i < n; i++) {
      if (types[i] == Integer.class) {
        fparam[i] = new LogicFuncLiteral(((Integer) param.get(i)).intValue());
      } else if (types[i] == Long.class) {
        fparam[i] = new LogicFuncLiteral(((Long) param.get(i)).longValue());
      } else if (types[i] == Float.class) {
        fparam[i] = new LogicFuncLiteral(((Float) param.get(i)).floatValue());
      } else if (types[i] == Double.class) {
        fparam[i] = new LogicFuncLiteral(((Double) param.get(i)).doubleValue());
      } else if (types[i] == Short.class) {
        fparam[i] = new LogicFuncLiteral(((Short) param.get(i)).shortValue());
      } else if (types[i] == Byte.class) {
        fparam[i] = new LogicFuncLiteral(((Byte) param.get(i)).byteValue());
      }
    }
    return SatisfyCondition(fparam);
  }
}
