/*
 * Reports every DROP TABLE statement, with the "inspect.tip.ddlDrop" message and no quick fix. The
 * visitor looks only at each element's node type, so nothing around the statement changes the
 * result. Its default level is INFO, not the WARNING level used by the other inspections here.
 */
package com.aliyun.odps.studio.intellij.compiler.inspect;

import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class OdpsQlDdlDropInspection extends LocalInspectionTool {
    public static final String DESCRIPTION_TEMPLATE = IntelliJStudioBundle.get("inspect.tip.ddlDrop");

    @NotNull
    @Override
    public String getGroupDisplayName() {
        return IntelliJStudioBundle.get("inspect.group");
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return IntelliJStudioBundle.get("inspect.name.ddlDrop");
    }

    @NotNull
    @Override
    public String getShortName() {
        return "OdpsQlDdlDropInspection";
    }

    @NotNull
    @Override
    public HighlightDisplayLevel getDefaultLevel() {
        // INFO draws attention to the statement without ranking it as a warning.
        return HighlightDisplayLevel.INFO;
    }

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new PsiElementVisitor() {
            @Override
            public void visitElement(PsiElement psiElement) {
                if (OdpsqlPsiUtil.isOfOdpsqlType(psiElement, OdpsParser.DropTableStatementContext.class)) {
                    // The whole statement element is the problem range, so the highlight covers
                    // the full DROP TABLE text.
                    holder.registerProblem(psiElement, DESCRIPTION_TEMPLATE, null);
                }
            }
        };
    }

}
