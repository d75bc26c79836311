/*
 * Looks a name up in the shared Container and returns the stored value, without the quoting that
 * VariableRefNode adds. toString gives the upper-cased name.
 */
package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.Container;
import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.DEPLValue;

public class IdentifierNode extends DEPLNode {
  private String identifier;
  private Container cont;

  public IdentifierNode(String id, Container cont) {
    identifier = id;
    this.cont = cont;
  }

  public DEPLValue evaluate() throws DEPLException {
    return cont.resolve(identifier);
  }

  public String toString() {
    return identifier.toUpperCase();
  }
}
