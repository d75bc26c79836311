/*
 * Validates and lowers streaming group windows (TUMBLE, HOP, SESSION) used as GROUP BY keys.
 * checkGroupWindow tags each window key with its key index and tags the clause with the list of
 * those indexes. It then ties every time-attribute call such as TUMBLE_START to a matching key, or
 * reports an error. preSelect reads those tags and wraps the input operator in a projection, an
 * explode and a window operator that compute a column "__time_attr_<index>" per window, and it
 * rewrites the keys to refer to those columns. substTimeAttr replaces the tagged time-attribute
 * calls with expressions over the same columns, so the "group.window" and "group.window.list" tags
 * are the state shared by all three steps.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInFunctions;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.operator.OperatorType;
import com.aliyun.odps.compiler.type.BuiltInArrayTypeDefinition;
import com.aliyun.odps.compiler.type.PrimitiveTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class GroupWindowUtils {
  private static final List<String> GROUP_WINDOW_NAMES = Arrays.asList("TUMBLE", "HOP", "SESSION");
  private static final List<String> TIME_ATTR_NAMES = Arrays.asList(
      "TUMBLE_START", "TUMBLE_END", "HOP_START", "HOP_END", "SESSION_START", "SESSION_END",
      "TUMBLE_PROCTIME", "TUMBLE_ROWTIME", "HOP_PROCTIME", "HOP_ROWTIME", "SESSION_PROCTIME", "SESSION_ROWTIME");

  static void checkGroupWindow(final Logger logger, Select t) {
    TreeScanner<Void, Void> checker = new TreeNoSubQueryScanner<Void, Void>() {
      // Stays null until the GROUP BY clause has been visited, so a time-attribute call visited
      // before it finds no window and gets an error.
      private GroupByClause groupBy;

      @Override
      public Void visit(GroupByClause t, Void v) {
        assert groupBy == null;
        // Keys are tagged before super.visit scans them, so the FunctionCall visit below returns
        // early for them instead of reporting them as misplaced windows.
        for (int i = 0; i < t.getKeys().size(); i++) {
          Expression expression = t.getKeys().get(i);
          if (expression instanceof FunctionCall) {
            ResolvedFunctionSignature sig = TreeExt.sig(expression);
            if (sig != null && sig.getTarget() != null && sig.getTarget().isBuiltIn() && GROUP_WINDOW_NAMES.contains(sig.getTarget().getName())) {
              addGroupWindow(t, i);
            }
          }
        }
        List<Integer> gws = groupWindow(t);
        // Two or more window keys in one clause is an error, but every one of them has already
        // been tagged.
        if (gws != null && gws.size() > 1) {
          error(t, "multiple.group.window.functions");
        }
        super.visit(t, null);
        groupBy = t;
        return null;
      }

      @Override
      public Void visit(FunctionCall t, Void v) {
        if (groupWindow(t) != null) {
          return null;
        }
        ResolvedFunctionSignature sig = TreeExt.sig(t);
        if (sig == null || sig.getTarget() == null || !sig.getTarget().isBuiltIn()) {
          return super.visit(t, null);
        }
        // Any window call that is not a tagged GROUP BY key is reported; this test uses the
        // written name, while the time-attribute test below uses the resolved signature name.
        if (GROUP_WINDOW_NAMES.contains(t.getName().getName().name().toUpperCase())) {
          error(t, "invalid.group.window.location");
          return null;
        }
        if (!TIME_ATTR_NAMES.contains(sig.getTarget().getName().toUpperCase())) {
          return super.visit(t, null);
        }
        int relatedGroupWindow = -1;
        List<Integer> gws = groupBy == null ? null : groupWindow(groupBy);
        if (gws != null) {
          for (int i = 0; i < gws.size(); i++) {
            FunctionCall functionCall = (FunctionCall) groupBy.getKeys().get(gws.get(i));
            // A call matches a window when its name starts with the window's name and both
            // argument lists are equal, e.g. HOP_END(ts, a, b) matches key HOP(ts, a, b).
            if (t.getName().getName().name().toUpperCase().startsWith(functionCall.getName().getName().name().toUpperCase()) &&
                t.getArguments().equals(functionCall.getArguments())) {
              // This stores the key index of the matching window.
              relatedGroupWindow = gws.get(i);
              break;
            }
          }
        }
        if (relatedGroupWindow >= 0) {
          // substTimeAttr later reads this tag to pick the "__time_attr_<index>" column.
          setGroupWindow(t, relatedGroupWindow);
        } else {
          error(t, "no.corresponding.group.window");
        }
        return null;
      }

      private void error(SyntaxTreeNode t, String key) {
        logger.log(new TypeError(t.pt, key));
      }
    };
    checker.visit(t, null);
  }

  static DataOp preSelect(DataOp op, GroupByClause groupBy, final TreeBuilder treeBuilder) {
    // When checkGroupWindow tagged no window keys, the operator is returned unchanged.
    List<Integer> gws = groupWindow(groupBy);
    if (gws == null) {
      return op;
    }
    List<Integer> tumbles = new ArrayList<Integer>();
    List<Integer> hops = new ArrayList<Integer>();
    List<Integer> sessions = new ArrayList<Integer>();
    // Keys are sorted by their written name; anything other than TUMBLE or HOP is handled as a
    // session.
    for (Integer gw : gws) {
      FunctionCall fun = (FunctionCall) groupBy.getKeys().get(gw);
      String name = fun.getName().getName().name();
      if (name.equalsIgnoreCase("TUMBLE")) {
        tumbles.add(gw);
      } else if (name.equalsIgnoreCase("HOP")) {
        hops.add(gw);
      } else {
        sessions.add(gw);
      }
    }
    SyntaxTreeNodeList<ExpressionColumnSpec> columnSpecs = new SyntaxTreeNodeList<ExpressionColumnSpec>();
    for (Integer tumble : tumbles) {
      // For a tumble at key index 2, the projection adds __time_attr_2 = TUMBLE(args) and the key
      // becomes a TIMESTAMP reference to __time_attr_2.
      columnSpecs.add(
          treeBuilder.columnSpec(
              treeBuilder.udtCall(
                  treeBuilder.udtType(BuiltInFunctions.class),
                  treeBuilder.identifier("TUMBLE"),
                  ((FunctionCall) groupBy.getKeys().get(tumble)).getArguments()),
              treeBuilder.identifier(timeAttrColumnName(tumble)))
      );
      groupBy.getKeys().set(tumble, (Expression) treeBuilder.colRef(
          treeBuilder.identifier(timeAttrColumnName(tumble)),
          PrimitiveTypes.TIMESTAMP));
    }
    // HOP yields an array of timestamps, so its key is not replaced here but only after the
    // explode step below.
    for (Integer hop : hops) {
      columnSpecs.add(
          treeBuilder.columnSpec(
              treeBuilder.udtCall(
                  treeBuilder.udtType(BuiltInFunctions.class),
                  treeBuilder.identifier("HOP"),
                  ((FunctionCall) groupBy.getKeys().get(hop)).getArguments()),
              treeBuilder.identifier(timeAttrColumnName(hop)))
      );
    }
    // The session's time argument is projected under the alias, and the call now reads that
    // column, so the window function built later sees the projected value.
    for (Integer session : sessions) {
      FunctionCall fun = (FunctionCall) groupBy.getKeys().get(session);
      String alias = timeAttrColumnName(session);
      columnSpecs.add(
          treeBuilder.columnSpec(
              fun.getArguments().get(0),
              alias)
      );
      fun.getArguments().set(
          0, treeBuilder.colRef(
              treeBuilder.identifier(alias),
              PrimitiveTypes.TIMESTAMP));
    }
    if (!columnSpecs.isEmpty()) {
      // One projection over the input carries the computed columns of every window.
      op = new SelectOp(Token.EOF, op, true, columnSpecs);
    }
    if (!hops.isEmpty()) {
      // Each hop array is exploded into one row per timestamp, and the key becomes __time_attr_<i>
      // qualified by "__time_attr_<i>_shim", e.g. __time_attr_1_shim.__time_attr_1 for index 1.
      for (Integer hop : hops) {
        FunctionCall explode = treeBuilder.functionCall(
            treeBuilder.qName("EXPLODE"),
            new SyntaxTreeNodeList<Expression>(
                treeBuilder.colRef(
                    treeBuilder.identifier(timeAttrColumnName(hop)),
                    BuiltInArrayTypeDefinition.getInstance().instantiate(PrimitiveTypes.TIMESTAMP))),
            FunctionCategory.TABLE_VALUED,
            true);
        String alias = timeAttrColumnName(hop);
        op = new ApplyOp(
            Token.EOF, op, op.columns().size(), false, explode, Collections.singletonList(alias), alias + "_shim");
        groupBy.getKeys().set(
            hop,
            (Expression) treeBuilder.colRef(
                treeBuilder.identifier(alias + "_shim"),
                treeBuilder.identifier(alias),
                PrimitiveTypes.TIMESTAMP));
      }
    }
    if (!sessions.isEmpty()) {
      // The session partition keys are clones of every key not tagged as a window; when none
      // remain, the constant 1 puts all rows in a single partition.
      SyntaxTreeNodeList<Expression> windowGbs =
          new SyntaxTreeNodeList<Expression>(groupBy.getKeys().size() - sessions.size());
      for (Expression expression : groupBy.getKeys()) {
        if (groupWindow(expression) == null) {
          windowGbs.add(TreeExt.clone(expression));
        }
      }
      if (windowGbs.isEmpty()) {
        windowGbs.add(treeBuilder.literal(1L));
      }
      SyntaxTreeNodeList<WindowFunctionCall> windows = new SyntaxTreeNodeList<WindowFunctionCall>(sessions.size());
      List<String> windowOpNames = new ArrayList<String>(sessions.size());
      for (Integer session : sessions) {
        FunctionCall fun = (FunctionCall) groupBy.getKeys().get(session);
        // Each SESSION_NUMBER call gets its own clones of the partition keys and of the time
        // argument, so no tree node is shared between windows.
        WindowFunctionCall winFun = treeBuilder.windowFunctionCall(
            Token.EOF,
            "SESSION_NUMBER",
            fun.getArguments(),
            TreeExt.clone(windowGbs),
            new SyntaxTreeNodeList<Expression>(TreeExt.clone(fun.getArguments().get(0)))
        );
        windows.add(winFun);
        String name = timeAttrColumnName(session);
        windowOpNames.add(name);
        // The key now reads the window's output column, typed as the window function's result.
        groupBy.getKeys().set(
            session,
            (Expression) treeBuilder.colRef(
                treeBuilder.identifier(name),
                TreeExt.type(winFun))
        );
      }
      // All session windows are computed by a single window operator over the current input.
      op = new WindowOp(Token.EOF, op, windows, windowOpNames);
    }
    return op;
  }

  static void substTimeAttr(final TreeBuilder treeBuilder, GroupByClause groupBy, SyntaxTreeNode... ast) {
    // No-op when there is no GROUP BY or no trees to rewrite.
    if (groupBy == null || ast.length == 0) {
      return;
    }
    TreeNoSubQueryScanner<Void, Void> scanner = new TreeNoSubQueryScanner<Void, Void>() {
      @Override
      public Void visit(FunctionCall t, Void aVoid) {
        // Only calls tagged by checkGroupWindow are rewritten; untagged calls are scanned further
        // so nested calls are reached.
        Integer correspondingGroupWindow = groupWindow(t);
        if (correspondingGroupWindow == null) {
          return super.visit(t, aVoid);
        }
        String funName = t.getName().getName().name().toUpperCase();
        // Tagged calls that are not time attributes, i.e. the window keys themselves, are left
        // untouched and not scanned.
        if (!TIME_ATTR_NAMES.contains(funName)) {
          return null;
        }
        // For TUMBLE and HOP, the window column holds the start. START maps to that column, and
        // every other attribute adds the call's last argument, e.g. TUMBLE_END(ts, i) becomes
        // __time_attr_0 + i.
        if (!funName.startsWith("SESSION")) {
          ColumnVariableFactor colRef = treeBuilder.colRef(
              treeBuilder.identifier(timeAttrColumnName(correspondingGroupWindow)),
              PrimitiveTypes.TIMESTAMP);
          if (funName.endsWith("START")) {
            t.replaceBy(colRef);
          } else {
            t.replaceBy(treeBuilder.expression(
                colRef,
                t.getArguments().get(t.getArguments().size() - 1),
                new Operator(Token.EOF, OperatorType.ADD)
            ));
          }
        } else {
          // For SESSION the column is an array: START reads element 0 and every other attribute
          // reads element 1.
          ColumnVariableFactor colRef = treeBuilder.colRef(
              treeBuilder.identifier(timeAttrColumnName(correspondingGroupWindow)),
              BuiltInArrayTypeDefinition.getInstance().instantiate(PrimitiveTypes.TIMESTAMP));
          t.replaceBy(treeBuilder.expression(
              colRef,
              treeBuilder.literal(funName.endsWith("START") ? 0L : 1L),
              new Operator(Token.EOF, OperatorType.INDEX)
          ));
        }
        return null;
      }
    };
    // Null entries are allowed and skipped, so callers can pass optional clauses directly.
    for (SyntaxTreeNode syntaxTreeNode : ast) {
      if (syntaxTreeNode != null) {
        scanner.scan(syntaxTreeNode, null);
      }
    }
  }

  /**
   * Returns the key index tagged by checkGroupWindow, or null for untagged expressions.
   */
  static Integer groupWindow(Expression t) {
    return (Integer) t.getTag("group.window");
  }

  @SuppressWarnings("unchecked")
  static List<Integer> groupWindow(GroupByClause t) {
    return (List<Integer>) t.getTag("group.window.list");
  }

  /**
   * The index list is created on first use and keeps indexes in key order; the key itself gets the
   * same index as its own tag.
   */
  private static void addGroupWindow(GroupByClause t, int i) {
    List<Integer> l = groupWindow(t);
    if (l == null) {
      l = new ArrayList<Integer>();
      t.setTag("group.window.list", l);
    }
    l.add(i);
    setGroupWindow(t.getKeys().get(i), i);
  }

  private static void setGroupWindow(Expression t, int groupWindow) {
    t.setTag("group.window", groupWindow);
  }

  /**
   * Key index 3 gives "__time_attr_3"; preSelect and substTimeAttr both depend on this same
   * naming.
   */
  private static String timeAttrColumnName(int index) {
    return "__time_attr_" + index;
  }
}
