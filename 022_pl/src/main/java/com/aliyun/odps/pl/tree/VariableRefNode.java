/*
 * Resolves a variable from the Container in a form that can be spliced into SQL text. Non-null
 * strings are escaped and wrapped in single quotes, non-null datetimes are quoted as they are, and
 * other values come back unchanged.
 */
package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.Container;
import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.DEPLValue;
import com.aliyun.odps.pl.common.Utils;

public class VariableRefNode extends DEPLNode {
  private String identifier;
  private Container cont;

  public VariableRefNode(String id, Container cont) {
    identifier = id;
    this.cont = cont;
  }

  public DEPLValue evaluate() throws DEPLException {
    DEPLValue ret = cont.resolve(identifier);
    if (ret.isString() && !ret.isNull()) {
      ret = new DEPLValue("'" + Utils.escapeString(ret.toString()) + "'");
    } else if (ret.isDateTime() && !ret.isNull()) {
      ret = new DEPLValue("'" + ret.toString() + "'");
    }
    return ret;
  }

  /**
   * SqlStatementNode checks for this name to pick the SELECT INTO targets.
   */
  public String getName() {
    return "VariableRefNode";
  }

  public String toString() {
    return identifier.toUpperCase();
  }
}
