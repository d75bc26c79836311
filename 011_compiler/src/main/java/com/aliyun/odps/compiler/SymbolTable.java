package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.Type;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The variables visible in a scope: its own symbols by name, then those of the enclosing scope.
 */
public class SymbolTable implements Cloneable {

  SymbolTable outerScope;
  LinkedHashMap<String, Symbol> table = new LinkedHashMap<String, Symbol>();

  public SymbolTable() {
    this(null);
  }

  public SymbolTable(SymbolTable parent) {
    this.outerScope = parent;
  }

  public SymbolTable getParent() {
    return outerScope;
  }

  /**
   * The symbol of that name in this scope or the nearest enclosing one, or null.
   */
  public Symbol get(String name) {
    Symbol s = table.get(name);
    // Enclosing scopes are searched only when this scope has no symbol of that name, so an inner
    // declaration hides an outer one.
    return s != null || outerScope == null ? s : outerScope.get(name);
  }

  public Type getType(String name) {
    Symbol s = get(name);
    return s == null ? null : s.type;
  }

  /**
   * Declares the variable in this scope, replacing a symbol of the same name declared here.
   */
  public Symbol put(Variable v) {
    Symbol s = new Symbol(v.name, TreeExt.type(v), v);
    // Declaring a name again here replaces the old symbol but keeps its first position in the
    // map's insertion order.
    table.put(v.name, s);
    return s;
  }

  /**
   * Declares the variable unless a symbol of that name is visible already; returns the visible one.
   */
  public Symbol putIfAbsent(Variable v) {
    // Enclosing scopes are searched too, so a name declared outside is reused here rather than
    // shadowed.
    Symbol s = get(v.name);
    return s != null ? s : put(v);
  }

  public Map<String, Symbol> getSymbols() {
    // This is the live map, not a copy; changes made through it change this scope.
    return table;
  }

  /**
   * The symbols declared in this scope itself, in declaration order (the studio's name for getSymbols).
   */
  public Map<String, Symbol> getTable() {
    return table;
  }

  /**
   * A copy of this scope with the same parent; its own symbols can then change apart from this one.
   */
  @Override
  @SuppressWarnings("unchecked")
  public SymbolTable clone() {
    try {
      SymbolTable copy = (SymbolTable) super.clone();
      // super.clone would share the map, so it is copied; the Symbol objects themselves stay
      // shared by both tables.
      copy.table = (LinkedHashMap<String, Symbol>) table.clone();
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
