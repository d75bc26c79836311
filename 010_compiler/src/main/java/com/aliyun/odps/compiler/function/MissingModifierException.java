/*
 * Resolution error for a function that lacks a required modifier.
 */
package com.aliyun.odps.compiler.function;

public class MissingModifierException extends ModifierUsageException {

  public MissingModifierException(Function target, ModifierType modifier) {
    super(target, modifier);
  }

}
