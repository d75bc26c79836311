package com.aliyun.odps.compiler.function;

/**
 * A call modifier (DISTINCT, *) that the function forbids.
 */
public class UnexpectedModifierException extends ModifierUsageException {

  /**
   * Adds nothing to ModifierUsageException; the subtype alone marks the modifier as forbidden.
   */
  public UnexpectedModifierException(Function target, ModifierType modifier) {
    super(target, modifier);
  }
}
