/*
 * Reports, at error level, calls to wm_concat whose first argument, the separator, is not a string
 * literal. The visitor matches function nodes whose syntax tree is a FunctionCall and compares the
 * function name exactly. It then inspects only the first argument and keeps no state between
 * elements.
 */
package com.aliyun.odps.studio.intellij.compiler.inspect;

import com.aliyun.odps.compiler.Expression;
import com.aliyun.odps.compiler.FunctionCall;
import com.aliyun.odps.compiler.StringLiteral;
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
public class OdpsQlWmConcatInspection extends LocalInspectionTool {

    public static final String DESCRIPTION_TEMPLATE = IntelliJStudioBundle.get("inspect.tip.wmConcat");

    @NotNull
    public String getGroupDisplayName() {
        return IntelliJStudioBundle.get("inspect.group");
    }

    @NotNull
    public String getDisplayName() {
        return IntelliJStudioBundle.get("inspect.name.wmConcat");
    }

    @NotNull
    public String getShortName() {
        return "OdpsQlWmConcatInspection";
    }

    @NotNull
    public HighlightDisplayLevel getDefaultLevel() {
        // Error level, unlike the other inspections in this group, which default to warnings.
        return HighlightDisplayLevel.ERROR;
    }

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new PsiElementVisitor() {
            @Override
            public void visitElement(PsiElement psiElement) {
                if (OdpsqlPsiUtil.isOfOdpsqlType(psiElement, OdpsParser.FunctionContext.class)) {
                    SyntaxTreeNode stn = ((OdpsqlPsiElement) psiElement).getAst();
                    if (stn instanceof FunctionCall) {
                        FunctionCall fc = (FunctionCall) stn;
                        // Compared with equals, so only a name whose name() is exactly "wm_concat"
                        // is checked.
                        if ("wm_concat".equals(fc.getName().getName().name())) {
                            SyntaxTreeNodeList<Expression> arguments = fc.getArguments();
                            // The first argument (separator) must be a string literal
                            if (arguments != null && arguments.size() > 0
                                    && !(arguments.get(0) instanceof StringLiteral)) {
                                holder.registerProblem(psiElement, DESCRIPTION_TEMPLATE, null);
                            }
                        }
                    }
                }
            }
        };
    }
}
