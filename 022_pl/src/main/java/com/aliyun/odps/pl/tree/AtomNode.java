package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.DEPLValue;
import com.aliyun.odps.pl.common.Utils;

/**
 * A constant: a literal of the script, a NULL, or a piece of SQL text. The value is built when it
 * is evaluated, so a bad literal (e.g. a bigint out of range) fails when it runs.
 */
public class AtomNode extends DEPLNode {
  private String type;
  private Object value;

  /** Boolean, string or null value; a null is an untyped NULL. */
  public AtomNode(Object value) {
    this.value = value;
  }

  /** A literal's text, read as the given type. */
  public AtomNode(String type, String text) {
    this.type = type;
    this.value = text;
  }

  /**
   * A typed literal is parsed again on every evaluation. A literal inside a loop is converted on
   * each pass.
   */
  public DEPLValue evaluate() throws DEPLException {
    if (type != null) {
      return Utils.str2DEPLValue(type, (String) value);
    }
    // An untyped NULL is tagged void, not any declared type.
    if (value == null) {
      return new DEPLValue("void", null);
    }
    return new DEPLValue(value);
  }

  public String toString() {
    if (value == null) {
      return "NULL";
    }
    if (type == "string") {
      return "'" + value + "'";
    }
    // Booleans print upper case, as TRUE and FALSE. Other values print as their own text.
    return value instanceof Boolean ? value.toString().toUpperCase() : value.toString();
  }
}
