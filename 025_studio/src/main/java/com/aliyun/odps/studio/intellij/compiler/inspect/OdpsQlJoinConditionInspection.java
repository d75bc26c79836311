/*
 * Warns when an ON condition of a join compares something other than a column with a column. The
 * visitor takes each logical expression inside a join's right-hand side whose syntax tree is a
 * binary comparison of two non-binary operands. It reports the expression when either operand
 * fails isJoinerCondition, which looks through casts and function arguments for a column
 * reference. The class keeps no state between calls.
 */
package com.aliyun.odps.studio.intellij.compiler.inspect;

import com.aliyun.odps.compiler.BinaryExpression;
import com.aliyun.odps.compiler.CastFunction;
import com.aliyun.odps.compiler.ColumnVariableFactor;
import com.aliyun.odps.compiler.Expression;
import com.aliyun.odps.compiler.FunctionCall;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.SyntaxTreeNodeList;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ALL")
public class OdpsQlJoinConditionInspection extends LocalInspectionTool {

    /**
     * Resolved once from the bundle and passed to registerProblem unchanged, without format
     * arguments.
     */
    public static final String DESCRIPTION_TEMPLATE = IntelliJStudioBundle.get("inspect.tip.joinCondition");

    @NotNull
    public String getGroupDisplayName() {
        return IntelliJStudioBundle.get("inspect.group");
    }

    @NotNull
    public String getDisplayName() {
        return IntelliJStudioBundle.get("inspect.name.joinCondition");
    }

    @NotNull
    public String getShortName() {
        return "OdpsQlJoinConditionInspection";
    }

    @NotNull
    public HighlightDisplayLevel getDefaultLevel() {
        return HighlightDisplayLevel.WARNING;
    }

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new PsiElementVisitor() {
            @Override
            public void visitElement(PsiElement psiElement) {
                // Only logical expressions somewhere under a join's right-hand side are examined,
                // so the same comparison in a WHERE clause is never reported by this inspection.
                if (OdpsqlPsiUtil.isOfOdpsqlType(psiElement, OdpsParser.LogicalExpressionContext.class)
                        && OdpsqlPsiUtil.isInsideType(psiElement, OdpsParser.JoinRHSContext.class)) {
                    SyntaxTreeNode stn = ((OdpsqlPsiElement) psiElement).getAst();
                    if (stn instanceof BinaryExpression) {
                        Expression lhs = ((BinaryExpression) stn).getLHS();
                        Expression rhs = ((BinaryExpression) stn).getRHS();
                        // Example: "a.id = b.id" has two column operands and passes, "a.id = 1"
                        // fails on the literal and is reported, and "a.x = b.x and a.y = 1" is
                        // skipped at this node because both of its operands are binary.
                        if (isLeafExpression(lhs)
                                && isLeafExpression(rhs)
                                && (!isJoinerCondition(lhs) || !isJoinerCondition(rhs))) {
                            holder.registerProblem(psiElement, DESCRIPTION_TEMPLATE, null);
                        }
                    }
                }
            }
        };
    }

    // BinaryExpression is not a leaf.
    private boolean isLeafExpression(Expression expression) {
        return !(expression instanceof BinaryExpression);
    }

    /**
     * Returns true when a column reference can be found by unwrapping casts and searching function
     * arguments depth-first, e.g. cast(t.id as string) or udf('x', t.id). A binary-expression
     * argument such as udf(a + 1) is not unwrapped and yields false.
     */
    private boolean isJoinerCondition(Expression expression) {
        // cast(<expression> as string), cast(... with ...)
        if (expression instanceof CastFunction) {
            return isJoinerCondition(((CastFunction) expression).getExpression());
        }
        // udf('this a j', <expression>)
        if (expression instanceof FunctionCall) {
            SyntaxTreeNodeList<Expression> argumentList = ((FunctionCall) expression).getArguments();
            // A call with a null or empty argument list, such as now(), holds no column, so it
            // falls through to false.
            if(argumentList != null && argumentList.size() > 0) {
                for (Expression subExp : argumentList) {
                    if (isJoinerCondition(subExp)) {
                        return true;
                    }
                }
            }
            return false;
        }
        // This way accepts [tableName.]columnName such as seq_name, td.full_name, s.customerId, dbName.tableName.columnName
        return expression instanceof ColumnVariableFactor;
    }
}
