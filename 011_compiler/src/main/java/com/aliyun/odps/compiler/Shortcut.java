/*
 * Propagates variable copies and assigned expressions through a compound statement. Each pass
 * walks the tree as a TreeScanner. Assignments of one variable to another are removed and recorded
 * as aliases; other non-table right-hand sides are recorded as substitutions; later uses of those
 * variables are renamed or replaced by the recorded expression. IF statements scan each branch
 * against a copy of the substitutions and merge the results back as IF(condition, ...) calls.
 * optimize repeats fresh passes until one reports no change.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.function.FunctionCategory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class Shortcut extends TreeScanner<Void, Void> {
  /**
   * Maps a variable to the variable it was copied from, resolved one level at record time, so b =
   * a; c = b makes both b and c point at a.
   */
  private final HashMap<Variable, Variable> shortcuts = new HashMap<>();
  /**
   * Maps a variable to the expression last assigned to it. Inside IF statements it is swapped for
   * per-branch copies.
   */
  private Map<Variable, Expression> substs = new HashMap<>();
  private TreeBuilder treeBuilder;
  /**
   * Set when a pass removes a copy assignment or inlines an expression; a rename alone does not
   * set it.
   */
  private boolean changed = false;
  /**
   * Counter for generated shadow ids, restarting at 0 in each pass.
   */
  private long shadowSeq = 0;

  public Shortcut(CompilerContext context) {
    this.treeBuilder = new TreeBuilder();
    treeBuilder.initialize(context);
  }

  public static void optimize(CompoundStatement program, CompilerContext context) {
    // Each pass uses a new instance, so aliases and substitutions never carry over between passes.
    do {
      Shortcut shortcut = new Shortcut(context);
      shortcut.scan(program, null);
      if (!shortcut.changed) {
        break;
      }
    } while (true);
  }

  @Override
  public Void visit(TableVariableRef t, Void v) {
    super.visit(t, v);
    Variable shortcut = shortcuts.get(t.getVariable());
    if (shortcut != null) {
      t.setVariable(TreeExt.clone(shortcut));
    }
    return null;
  }

  @Override
  public Void visit(VariableFactor t, Void v) {
    // Children are visited first. The variable is then resolved through its alias, and if that
    // target has a recorded expression the whole node is replaced by it.
    super.visit(t, v);
    Variable shortcut = shortcuts.get(t.getVariable());
    if (shortcut == null) {
      shortcut = t.getVariable();
    }
    SyntaxTreeNode subst = substs.get(shortcut);
    if (subst == null) {
      if (shortcut != t.getVariable()) {
        t.setVariable(TreeExt.clone(shortcut));
      }
      return null;
    }
    t.replaceBy(subst);
    changed = true;
    return null;
  }

  @Override
  public Void visit(AssignmentStatement t, Void v) {
    // The right-hand side is scanned before anything is recorded, so it already reflects earlier
    // aliases and substitutions.
    super.visit(t, v);
    if (t.getRHS() == null) {
      return null;
    }
    // A reassignment ends any earlier alias of the left-hand side.
    shortcuts.remove(t.getLHS());
    if (t.getRHS() instanceof VariableFactor) {
      VariableFactor rhsVar = (VariableFactor) t.getRHS();
      Variable shortcut = shortcuts.get(rhsVar.getVariable());
      if (shortcut == null) {
        shortcut = rhsVar.getVariable();
      }
      // Skipping a self-copy such as a = a keeps the alias map free of entries that map a variable
      // to itself.
      if (!shortcut.equals(t.getLHS())) {
        shortcuts.put(t.getLHS(), shortcut);
      }
      // The copy becomes an empty statement; uses of the left-hand side are renamed through the
      // alias instead.
      t.replaceBy(new EmptyStatement(t.pt));
      changed = true;
    } else if (t.getRHS() instanceof TableExpression) {
      // Do Nothing.
    } else {
      // The assignment itself stays, while later reads of the variable receive the expression.
      substs.put(t.getLHS(), t.getRHS());
    }
    return null;
  }

  private FunctionCall generateIfFuncWithCondition(
      Expression condition, Expression trueValue, Expression falseValue, String shadowId) {
    SyntaxTreeNodeList<Expression> ifFunctionParams = new SyntaxTreeNodeList<>();
    // Each IF call gets its own clone of the condition, tagged with the shadow id so merges can
    // recognise calls built for this same statement.
    Expression cond = TreeExt.clone(condition);
    TreeExt.addShadowNode(cond, shadowId);
    ifFunctionParams.add(cond);
    ifFunctionParams.add(trueValue);
    ifFunctionParams.add(falseValue);
    FunctionCall ifFunc = treeBuilder.functionCall(
        new QualifiedName(condition.pt, "IF"), ifFunctionParams, FunctionCategory.SCALAR, true);
    return ifFunc;
  }

  @Override
  public Void visit(FunctionCall t, Void v) {
    super.visit(t, v);
    // The called function's definition is scanned too, with the same maps.
    FunctionDefinition def = TreeExt.def(t);
    scan(def, v);
    return null;
  }

  @Override
  public Void visit(IfStatement t, Void v) {
    String shadowId = TreeExt.getShadowId(t);
    // The shadow id is attached to the condition once, and later passes reuse it.
    if (shadowId == null) {
      shadowId = "Shadow_" + shadowSeq++;
      TreeExt.addShadowNode(t.getCondition(), shadowId);
    }
    Map<Variable, Expression> preSubsts = substs;
    Map<Variable, Expression> trueSubsts = null;
    Map<Variable, Expression> falseSubsts = null;
    try {
      if (t.getTrueStatement() != null) {
        substs = cloneMap(preSubsts);
        trueSubsts = substs;
        scan(t.getTrueStatement(), v);
      }
      if (t.getFalseStatement() != null) {
        substs = cloneMap(preSubsts);
        falseSubsts = substs;
        scan(t.getFalseStatement(), v);
      }
      Expression condition = t.getCondition();

      // handle trueSubsts
      if (trueSubsts != null) {
        // Entries unchanged from before the IF are skipped. A changed entry becomes IF(cond,
        // trueValue, oldValue), using a typed NULL when the variable had no earlier value.
        for (Map.Entry<Variable, Expression> it : trueSubsts.entrySet()) {
          Variable key = it.getKey();
          Expression expr = preSubsts.get(key);
          if (expr != null && expr.equals(it.getValue())) {
            continue;
          }
          FunctionCall ifFunc = generateIfFuncWithCondition(
              condition,
              it.getValue(),
              expr == null ? treeBuilder.nul(TreeExt.type(it.getValue())) : expr,
              shadowId);
          preSubsts.put(key, ifFunc);
        }
      }
      // handle falseSubsts
      if (falseSubsts != null) {
        for (Map.Entry<Variable, Expression> it : falseSubsts.entrySet()) {
          Variable key = it.getKey();
          Expression conditionalSubst = preSubsts.get(key);
          // Skips a key that is still absent from preSubsts, meaning it had no earlier value and
          // none from the true branch, and also skips unchanged entries.
          if (conditionalSubst == null || conditionalSubst.equals(it.getValue())) {
            continue;
          }
          // If the true-branch merge already built IF(cond, t, old) for this statement, only its
          // else argument is replaced. For example, x = 1, then x = 2 in the true branch and x = 3
          // in the false branch gives IF(cond, 2, 3).
          if (conditionalSubst instanceof FunctionCall
              && ((FunctionCall) conditionalSubst).getName().getName().name().equals("IF")
              && shadowId.equals(
              TreeExt.getShadowId(((FunctionCall) conditionalSubst).getArguments().get(0)))) {
            ((SyntaxTreeNodeList) ((FunctionCall) conditionalSubst).getArguments())
                .set(2, (SyntaxTreeNode) it.getValue());
          } else {
            // Otherwise only the false branch changed the value, giving IF(cond, old, falseValue).
            FunctionCall ifFunc =
                generateIfFuncWithCondition(condition, conditionalSubst, it.getValue(), shadowId);
            preSubsts.put(key, ifFunc);
          }
        }
      }
    } finally {
      // Restores the outer map, which now holds the merged entries.
      substs = preSubsts;
    }
    return null;
  }

  private <K, V> Map<K, V> cloneMap(Map<K, V> input) {
    // Shallow copy, so branch scans can add entries without touching the outer map while sharing
    // the expressions.
    Map<K, V> ret = new LinkedHashMap<>();
    ret.putAll(input);
    return ret;
  }
}
