package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.Type;

/**
 * A script variable as the symbol table knows it: its name, its type, the variable that declares
 * it, and the constant value last found for it.
 */
public class Symbol {

  final String name;
  final Type type;
  final Variable decl;
  /**
   * The only field not final: the constructor leaves it null, and it is assigned later from within
   * the package.
   */
  Object value;

  public Symbol(String name, Type type, Variable decl) {
    this.name = name;
    this.type = type;
    this.decl = decl;
  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  @Override
  public String toString() {
    return name + ":" + type;
  }
}
