/*
 * Expression holder: a node list plus a nullable index marking the root.
 */
package com.aliyun.odps.xlib.common.expression;

import java.util.ArrayList;

public class LogicFunc {
  public ArrayList<LogicFuncNode> nodesArray;
  public Integer rootIdx;

  public LogicFunc() {
    nodesArray = new ArrayList<LogicFuncNode>();
    rootIdx = null;
  }

}
