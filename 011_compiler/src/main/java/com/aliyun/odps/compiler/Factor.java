/*
 * Abstract Expression subtype that only forwards parse tree info.
 */
package com.aliyun.odps.compiler;

public abstract class Factor extends Expression {

  Factor(ParseTreeInfo pt) {
    super(pt);
  }
}
