/*
 * Warns about comparisons whose result can be NULL because an operand can be NULL. Two cases are
 * checked on each visited element. The first is a NOT-expression node whose tree is a binary
 * expression, tested by the two-argument maybeNull. The second is a select item nested inside an
 * IN operator, whose expression is tested directly. Both cases use the same rule: an operand may
 * be NULL unless it is a literal or its text begins with "coalesce".
 */
package com.aliyun.odps.studio.intellij.compiler.inspect;

import com.aliyun.odps.compiler.BinaryExpression;
import com.aliyun.odps.compiler.Expression;
import com.aliyun.odps.compiler.ExpressionColumnSpec;
import com.aliyun.odps.compiler.Literal;
import com.aliyun.odps.compiler.SyntaxTreeNode;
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
public class OdpsQlNullOpInspection extends LocalInspectionTool {

    /**
     * Passed to registerProblem as-is for both cases.
     */
    public static final String DESCRIPTION_TEMPLATE = IntelliJStudioBundle.get("inspect.tip.nullOp");

    @NotNull
    public String getGroupDisplayName() {
        return IntelliJStudioBundle.get("inspect.group");
    }

    @NotNull
    public String getDisplayName() {
        return IntelliJStudioBundle.get("inspect.name.nullOp");
    }

    @NotNull
    public String getShortName() {
        return "OdpsQlNullOpInspection";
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
                // First case: a binary comparison reached through a NOT-expression grammar node.
                if (OdpsqlPsiUtil.isOfOdpsqlType(psiElement, OdpsParser.NotExpressionContext.class)) {
                    SyntaxTreeNode stn = ((OdpsqlPsiElement) psiElement).getAst();
                    if (stn instanceof BinaryExpression) {
                        if (maybeNull(psiElement, (BinaryExpression) stn)) {
                            holder.registerProblem(psiElement, DESCRIPTION_TEMPLATE, null);
                        }
                    }
                }

                // Second case: a select item inside an IN operator, for example the column of "x
                // in (select c from t)", is reported when that column may be NULL.
                if (OdpsqlPsiUtil.isOfOdpsqlType(psiElement, OdpsParser.SelectItemContext.class)
                        && OdpsqlPsiUtil.isInsideType(psiElement, OdpsParser.InOperatorContext.class)) {
                    SyntaxTreeNode stn = ((OdpsqlPsiElement) psiElement).getAst();
                    if (stn instanceof ExpressionColumnSpec) {
                        Expression expression = ((ExpressionColumnSpec) stn).getExpression();
                        if (maybeNull(expression)) {
                            holder.registerProblem(psiElement, DESCRIPTION_TEMPLATE, null);
                        }
                    }
                }
            }
        };
    }

    /**
     * A comparison qualifies when the element's parent is also a NOT-expression node or its
     * operator renders as "<>" or "!=". Example: "a <> 'x'" qualifies, and column a may be NULL,
     * so it is reported. "'x' != 'y'" has two literals and is not reported. A null operator leaves
     * only the parent test.
     */
    private boolean maybeNull(PsiElement psiElement, BinaryExpression binaryExp) {
        String operator = binaryExp.getOperator() == null ? null :
                binaryExp.getOperator().toString();
        if (/* not <col1 op col> */
                OdpsqlPsiUtil.isOfType(psiElement.getParent(), OdpsParser.NotExpressionContext.class)
                        || "<>".equals(operator) || "!=".equals(operator)) {
            return maybeNull(binaryExp.getLHS()) || maybeNull(binaryExp.getRHS());
        }
        return false;
    }

    /**
     * Conservative test: a null expression counts as possibly NULL. The coalesce exemption relies
     * on the expression's string form starting with the lowercase prefix "coalesce".
     */
    private boolean maybeNull(Expression expression) {
        if (expression instanceof Literal) {
            return false;
        }
        // coalesce(..., 'literal1', 'literal2') is treated as never null
        if (expression != null && expression.toString().startsWith("coalesce")) {
            return false;
        }
        return true;
    }
}
