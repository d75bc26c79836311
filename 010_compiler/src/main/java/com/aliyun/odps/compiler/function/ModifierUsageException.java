/*
 * Base for modifier-related resolution errors. It records the function and the modifier involved
 * and is visible only within this package.
 */
package com.aliyun.odps.compiler.function;

abstract class ModifierUsageException extends FunctionResolveException {

  ModifierType modifier;
  Function target;

  public ModifierUsageException(Function target, ModifierType modifier) {
    // Checked only when assertions are enabled; otherwise null values are stored as given.
    assert (modifier != null);
    assert (target != null);
    this.target = target;
    this.modifier = modifier;
  }

  public Function getFunction() {
    return target;
  }

  public ModifierType getModifier() {
    return modifier;
  }
}
