package com.aliyun.odps.lot.cbo.expr;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.DataContext;
import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.linq4j.QueryProvider;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexExecutable;
import org.apache.calcite.rex.RexExecutorImpl;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.schema.SchemaPlus;

/**
 * An expression compiled once to Java code (Janino, through Calcite) and then evaluated for many
 * rows, e.g. a partition predicate over each partition's values.
 */
public class JaninoExecutor {

  private final RexExecutable executable;

  private JaninoExecutor(RexExecutable executable) {
    this.executable = executable;
  }

  /**
   * Compiles the expression. The input refs it reads are listed in neededFields, in the order
   * evaluate expects their values. Null when the expression has operators that cannot be compiled.
   */
  public static JaninoExecutor of(RexCall expression, List<RexInputRef> neededFields) {
    // Distinct input refs are kept in first-seen order, and each ref is renumbered to its
    // position. For example, $5 AND $2 AND $5 becomes $0, $1, $0 with neededFields [$5, $2].
    List<RexInputRef> refs = new ArrayList<>();
    RexNode remapped = expression.accept(new RexShuttle() {
      @Override
      public RexNode visitInputRef(RexInputRef ref) {
        int idx = -1;
        for (int i = 0; i < refs.size(); i++) {
          if (refs.get(i).getIndex() == ref.getIndex()) {
            idx = i;
          }
        }
        if (idx < 0) {
          refs.add(ref);
          idx = refs.size() - 1;
        }
        // The compiled row holds only the needed fields, so indexes must be compact.
        return new RexInputRef(idx, ref.getType());
      }
    });
    JavaTypeFactory typeFactory = new JavaTypeFactoryImpl();
    RelDataTypeFactory.Builder rowType = typeFactory.builder();
    for (int i = 0; i < refs.size(); i++) {
      // Field i of the row has the type of the i-th original ref.
      rowType.add("$" + i, refs.get(i).getType());
    }
    try {
      RexExecutable executable = new RexExecutorImpl(null).getExecutable(
          new RexBuilder(typeFactory), java.util.Collections.singletonList(remapped),
          rowType.build());
      // neededFields is filled only after compiling succeeds, so a null result leaves it
      // untouched.
      neededFields.addAll(refs);
      return new JaninoExecutor(executable);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Evaluates on the values of the needed fields; a null (unknown) result counts as false. */
  public Object evaluate(Object[] values) throws InvocationTargetException {
    // A new context is set on every call. The generated code reads the row under "inputRecord";
    // every other lookup gets null.
    executable.setDataContext(new DataContext() {
      public SchemaPlus getRootSchema() {
        return null;
      }

      public JavaTypeFactory getTypeFactory() {
        return null;
      }

      public QueryProvider getQueryProvider() {
        return null;
      }

      public Object get(String name) {
        // values must follow the order of neededFields.
        return "inputRecord".equals(name) ? values : null;
      }
    });
    Object result = executable.execute()[0];
    // A single expression was compiled, so its result is the first one.
    return result == null ? Boolean.FALSE : result;
  }
}
