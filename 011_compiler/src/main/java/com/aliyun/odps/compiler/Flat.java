package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a program one list of statements: the statements of a nested block take its place (its
 * variables join the program's scope, their names being unique by then), and a statement that
 * runs as several is replaced by them.
 */
class Flat {

  static void flat(CompoundStatement program) {
    SymbolTable symbols = TreeExt.symbols(program);
    List<Statement> stmts = new ArrayList<>();
    collect(program, symbols, stmts);
    program.setStatements(new SyntaxTreeNodeList<>(stmts));
  }

  private static void collect(CompoundStatement block, SymbolTable symbols, List<Statement> out) {
    // A block with no statement list contributes nothing.
    if (block.getStatements() == null) {
      return;
    }
    for (Statement stmt : new ArrayList<>(block.getStatements())) {
      if (stmt instanceof CompoundStatement) {
        SymbolTable inner = TreeExt.symbols(stmt);
        // Inner symbols join the outer table. On a name clash, the symbol already there is kept.
        if (inner != null && symbols != null && inner != symbols) {
          for (Symbol s : inner.getSymbols().values()) {
            symbols.table.putIfAbsent(s.name, s);
          }
        }
        collect((CompoundStatement) stmt, symbols, out);
      } else if (stmt.flatten() != null) {
        out.addAll(stmt.flatten());
      } else {
        out.add(stmt);
      }
    }
  }
}
