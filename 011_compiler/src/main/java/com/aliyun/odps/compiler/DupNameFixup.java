package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Gives every variable of the script a name no other scope uses, so that the blocks can later be
 * flattened into one scope: a variable declared again in a nested or later block is renamed (its
 * declaration, every use that resolves to it, and its scope's symbol), keeping the name it was
 * written with as its original name.
 */
class DupNameFixup extends TreeScanner<Void, Map<String, String>> {
  private final Set<String> used = new HashSet<>();

  static void fixup(CompilerContext context, Script script) {
    new DupNameFixup().scan(script, new HashMap<>());
  }

  @Override
  protected Void scan(SyntaxTreeNode t, Map<String, String> renames) {
    // Only nodes that own a symbol table open a scope. The renames seen so far are copied, so a
    // rename made here never reaches sibling or outer scopes.
    SymbolTable symbols = t == null ? null : TreeExt.symbols(t);
    if (symbols != null) {
      renames = new HashMap<>(renames);
      Map<String, Symbol> fixed = new LinkedHashMap<>();
      for (Symbol s : symbols.getSymbols().values()) {
        String name = s.name;
        // The first scope to declare a name keeps it. Later ones get the lowest unused numeric
        // suffix, so with x and x1 taken, the next x becomes x2.
        if (!used.add(name)) {
          int i = 1;
          while (!used.add(name + i)) {
            i++;
          }
          renames.put(s.name, name + i);
          name = name + i;
        } else {
          // Declared here under its own name, so it hides any outer rename of that name.
          renames.remove(name);
        }
        fixed.put(name, name.equals(s.name) ? s : new Symbol(name, s.type, s.decl));
      }
      symbols.table.clear();
      symbols.table.putAll(fixed);
    }
    return super.scan(t, renames);
  }

  @Override
  public Void visit(Variable t, Map<String, String> renames) {
    String name = renames.get(t.name);
    if (name != null) {
      Variable renamed = new Variable(t.pt, name, t.isConstant);
      renamed.setTags(t.getTags());
      TreeExt.setVarOriginalName(renamed, t.name);
      t.replaceBy(renamed);
    }
    return null;
  }

  /** A column read under a renamed table variable's name is read under its new name. */
  @Override
  public Void visit(ColumnVariableFactor t, Map<String, String> renames) {
    String name = t.getTableName() == null ? null : renames.get(t.getTableName().name());
    if (name != null) {
      t.setTableName(new Identifier(t.getTableName().pt, name));
    }
    return null;
  }
}
