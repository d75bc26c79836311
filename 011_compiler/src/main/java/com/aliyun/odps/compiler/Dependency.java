/*
 * For each statement of a compound program, in order, a fresh instance scans it to collect the
 * tables it reads and writes, keyed by lower-cased name. The statement is then linked to every
 * earlier statement whose outputs meet its inputs or outputs, or whose inputs meet its outputs.
 * Inputs, outputs and dependencies are stored on the statement through TreeExt, and later
 * statements read the earlier sets back from there, so statements must be handled in program
 * order.
 */
package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds, for each statement of a program, the tables it reads (inputs) and writes (outputs), and
 * the earlier statements it must follow: those that write a table it reads or writes, and those
 * that read a table it writes.
 */
class Dependency extends TreeScanner<Void, Void> {
  /**
   * Keyed by the lower-cased table text, so names differing only in case count as one table;
   * insertion order is kept.
   */
  private final Map<String, TableNameRef> inputs = new LinkedHashMap<>();
  private final Map<String, TableNameRef> outputs = new LinkedHashMap<>();
  /**
   * Names defined by WITH clauses of this statement; a table reference under one of these names is
   * not recorded as an input.
   */
  private final Set<String> withNames = new HashSet<>();

  static void build(CompoundStatement program) {
    List<Statement> done = new ArrayList<>();
    for (Statement stmt : program.getStatements()) {
      Dependency d = new Dependency();
      d.scan(stmt, null);
      Set<Statement> deps = new LinkedHashSet<>();
      for (Statement earlier : done) {
        Set<TableNameRef> earlierOut = TreeExt.outputs(earlier);
        Set<TableNameRef> earlierIn = TreeExt.inputs(earlier);
        // A write after a write, a read after a write, or a write after a read on the same table
        // orders the two statements; two reads alone do not.
        if (overlaps(earlierOut, d.inputs) || overlaps(earlierOut, d.outputs)
            || overlaps(earlierIn, d.outputs)) {
          deps.add(earlier);
        }
      }
      // An empty set is stored as null, which overlaps treats as having no tables.
      TreeExt.setInputs(stmt, d.inputs.isEmpty() ? null : new LinkedHashSet<>(d.inputs.values()));
      TreeExt.setOutputs(stmt,
          d.outputs.isEmpty() ? null : new LinkedHashSet<>(d.outputs.values()));
      TreeExt.setDependency(stmt, deps);
      done.add(stmt);
    }
  }

  private static boolean overlaps(Set<TableNameRef> tables, Map<String, TableNameRef> others) {
    if (tables == null) {
      return false;
    }
    for (TableNameRef t : tables) {
      if (others.containsKey(key(t))) {
        return true;
      }
    }
    return false;
  }

  private static String key(TableNameRef t) {
    return t.toString().toLowerCase();
  }

  @Override
  public Void visit(TableNameRef t, Void v) {
    if (!withNames.contains(key(t))) {
      inputs.putIfAbsent(key(t), t);
    }
    return null;
  }

  /** A WITH name is the statement's own query, not a table it reads. */
  @Override
  public Void visit(WithAsClause t, Void v) {
    withNames.add(t.getFunctionDefinition().getName().toString().toLowerCase());
    return super.visit(t, v);
  }

  @Override
  public Void visit(InsertTableClause t, Void v) {
    outputs.putIfAbsent(key(t.getTable()), t.getTable());
    scan(t.getPartitions(), v);
    return null;
  }

  @Override
  public Void visit(CreateTableStatement t, Void v) {
    outputs.putIfAbsent(key(t.getName()), t.getName());
    scan(t.getDataSource(), v);
    return null;
  }

  @Override
  public Void visit(CreateTableLikeStatement t, Void v) {
    outputs.putIfAbsent(key(t.getTable()), t.getTable());
    scan(t.getLikeTable(), v);
    return null;
  }

  @Override
  public Void visit(DropTableStatement t, Void v) {
    // A DROP TABLE holds a QualifiedName, not a TableNameRef, so one is built from a clone of the
    // name to be keyed and stored like the other outputs.
    TableNameRef table = new TableNameRef(TreeExt.clone(t.getName()));
    outputs.putIfAbsent(key(table), table);
    return null;
  }

  @Override
  public Void visit(CreateViewStatement t, Void v) {
    outputs.putIfAbsent(key(t.getName()), t.getName());
    scan(t.getQuery(), v);
    return null;
  }
}
