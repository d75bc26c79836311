/*
 * Warns about each column definition whose syntax-tree node has no COMMENT and offers a quick fix
 * that adds an empty one. The visitor reads the NameType node attached to each column name-type
 * element and registers a problem, with the shared fix, when its comment is null. When the user
 * applies the fix, the IDE calls MyQuickFix.applyFix with the flagged element. That method inserts
 * text into the file's document right after the element and then commits the document.
 */
package com.aliyun.odps.studio.intellij.compiler.inspect;

import com.aliyun.odps.compiler.NameType;
import com.aliyun.odps.compiler.StringLiteral;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class OdpsQlDdlCommentInspection extends LocalInspectionTool {
    public static final String DESCRIPTION_TEMPLATE = IntelliJStudioBundle.get("inspect.tip.ddlComment");
    public static final String QUICK_FIX_TEMPLATE = IntelliJStudioBundle.get("inspect.quickfix.ddlComment");

    /**
     * One fix instance serves every problem this inspection registers; it holds no state, because
     * applyFix takes its target from the descriptor.
     */
    private final LocalQuickFix myQuickFix = new MyQuickFix();

    @NotNull
    @Override
    public String getGroupDisplayName() {
        return IntelliJStudioBundle.get("inspect.group");
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return IntelliJStudioBundle.get("inspect.name.ddlComment");
    }

    @NotNull
    @Override
    public String getShortName() {
        return "OdpsQlDdlCommentInspection";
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
                if (OdpsqlPsiUtil.isOfOdpsqlType(psiElement, OdpsParser.ColumnNameTypeContext.class)) {
                    OdpsqlPsiElement psi = (OdpsqlPsiElement) psiElement;
                    // Elements whose AST is null or is not a NameType fail the instanceof test and
                    // are skipped.
                    if (psi.getAst() instanceof NameType) {
                        NameType nameType = (NameType) psi.getAst();
                        final StringLiteral comment = nameType.getComment();
                        // Only a null comment is flagged; when a comment is present its text is
                        // not examined.
                        if (comment == null) {
                            holder.registerProblem(psiElement, DESCRIPTION_TEMPLATE,
                                myQuickFix);
                        }
                    }
                }
            }
        };
    }

    private static class MyQuickFix implements LocalQuickFix {
        @NotNull
        @Override
        public String getName() {
            return QUICK_FIX_TEMPLATE;
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            // The descriptor's element is the one registered above, which already passed the
            // column name-type check and the same cast.
            OdpsqlPsiElement nameTypePsi = (OdpsqlPsiElement) descriptor.getPsiElement();
            Document document = FileDocumentManager.getInstance().getDocument(nameTypePsi.getContainingFile()
                .getVirtualFile());
            // Inserting at the element's end offset puts the clause right after the column
            // definition, so "id BIGINT" becomes "id BIGINT COMMENT ''". The leading space keeps
            // the new text from running into the type name.
            document.insertString(nameTypePsi.getNode().getTextRange().getEndOffset(), " COMMENT ''");
            // Committing brings the PSI tree in line with the edited document, so later PSI reads
            // and re-inspection see the new clause.
            PsiDocumentManager.getInstance(project).commitDocument(document);
        }

        @NotNull
        @Override
        public String getFamilyName() {
            // Uses the same localised text as the fix name, so fixes of this kind appear under one
            // label.
            return getName();
        }
    }
}
