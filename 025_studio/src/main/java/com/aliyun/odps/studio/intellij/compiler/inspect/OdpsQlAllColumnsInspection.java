/*
 * Flags each table-wide column wildcard (a TableAllColumnsContext node) that
 * OdpsqlPsiUtil.isInsideType places within an insert statement or a multi-insert select, and
 * reports it as a warning. The IDE gets a visitor from buildVisitor and passes it each PSI
 * element; visitElement checks the node type first and then where the element sits. No state is
 * kept between elements, so each element is judged on its own.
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

public class OdpsQlAllColumnsInspection extends LocalInspectionTool {
    /**
     * Read from the bundle once, when the class is initialised, and shared by every problem this
     * inspection reports.
     */
    public static final String DESCRIPTION_TEMPLATE = IntelliJStudioBundle.get("inspect.tip.allColumns");

    @NotNull
    @Override
    public String getGroupDisplayName() {
        return IntelliJStudioBundle.get("inspect.group");
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return IntelliJStudioBundle.get("inspect.name.allColumns");
    }

    @NotNull
    @Override
    public String getShortName() {
        return "OdpsQlAllColumnsInspection";
    }

    @NotNull
    @Override
    public HighlightDisplayLevel getDefaultLevel() {
        return HighlightDisplayLevel.WARNING;
    }

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new PsiElementVisitor() {
            @Override
            public void visitElement(PsiElement psiElement) {
                if (OdpsqlPsiUtil.isOfOdpsqlType(psiElement, OdpsParser.TableAllColumnsContext.class) &&
                    isInsideInsertStatement(psiElement)) {
                    // Passing null attaches no quick fix, so the user sees the warning with
                    // nothing to apply.
                    holder.registerProblem(psiElement, DESCRIPTION_TEMPLATE, null);
                }
            }
        };
    }

    /**
     * Either context is enough; a wildcard in a query that is in neither an insert statement nor a
     * multi-insert select is not reported.
     */
    private boolean isInsideInsertStatement(final PsiElement psiElement) {
        return OdpsqlPsiUtil.isInsideType(psiElement, OdpsParser.InsertStatementContext.class) ||
            OdpsqlPsiUtil.isInsideType(psiElement, OdpsParser.MultiInsertSelectContext.class);
    }
}
