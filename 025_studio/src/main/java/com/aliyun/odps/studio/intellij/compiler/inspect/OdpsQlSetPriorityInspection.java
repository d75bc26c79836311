/*
 * Raises a weak warning on SET statements for the key odps.instance.priority and offers a quick
 * fix that deletes them. The visitor matches set-statement nodes by exact key name and registers
 * the problem on the node's parent. The single shared MyQuickFix deletes that element's text range
 * through the editor Document and commits the document so the PSI tree catches up.
 */
package com.aliyun.odps.studio.intellij.compiler.inspect;

import com.aliyun.odps.compiler.SetStatement;
import com.aliyun.odps.compiler.SyntaxTreeNode;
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

@SuppressWarnings("ALL")
public class OdpsQlSetPriorityInspection extends LocalInspectionTool {

    public static final String DESCRIPTION_TEMPLATE = IntelliJStudioBundle.get("inspect.tip.setPriority");
    public static final String QUICK_FIX_TEMPLATE = IntelliJStudioBundle.get("inspect.quickfix.setPriority");
    /**
     * One fix instance is shared by every reported problem. It holds no state and takes its target
     * from the ProblemDescriptor.
     */
    private final LocalQuickFix myQuickFix = new MyQuickFix();

    @NotNull
    public String getGroupDisplayName() {
        return IntelliJStudioBundle.get("inspect.group");
    }

    @NotNull
    public String getDisplayName() {
        return IntelliJStudioBundle.get("inspect.name.setPriority");
    }

    @NotNull
    public String getShortName() {
        return "OdpsQlSetPriorityInspection";
    }

    @NotNull
    public HighlightDisplayLevel getDefaultLevel() {
        return HighlightDisplayLevel.WEAK_WARNING;
    }

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new PsiElementVisitor() {
            @Override
            public void visitElement(PsiElement psiElement) {
                if (OdpsqlPsiUtil.isOfOdpsqlType(psiElement, OdpsParser.SetStatementContext.class)) {
                    SyntaxTreeNode stn = ((OdpsqlPsiElement) psiElement).getAst();
                    if (stn != null && stn instanceof SetStatement) {
                        SetStatement setStatement = (SetStatement) stn;
                        // Exact, case-sensitive comparison of the key's name.
                        if ("odps.instance.priority".equals(setStatement.getKey().name())) {
                            // The problem is attached to the parent element, so the fix deletes
                            // the parent's whole text range, not just the set-statement node.
                            holder.registerProblem(psiElement.getParent(), DESCRIPTION_TEMPLATE,
                                    new LocalQuickFix[]{myQuickFix});
                        }
                    }
                }
            }
        };
    }

    private static class MyQuickFix implements LocalQuickFix {

        @NotNull
        public String getName() {
            return QUICK_FIX_TEMPLATE;
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            // This is the parent element registered by the visitor.
            PsiElement psiElement = descriptor.getPsiElement();
            // The edit goes through the Document of the containing file, so it relies on that file
            // having a virtual file with a document.
            Document document = FileDocumentManager.getInstance().getDocument(
                    psiElement.getContainingFile().getVirtualFile());
            document.deleteString(
                    psiElement.getNode().getTextRange().getStartOffset(),
                    psiElement.getNode().getTextRange().getEndOffset());
            // Committing resynchronises the PSI tree with the edited text, so later PSI reads see
            // the statement gone.
            PsiDocumentManager.getInstance(project).commitDocument(document);
        }

        @NotNull
        @Override
        public String getFamilyName() {
            // The family name equals the display name, so all instances of this fix share one
            // label.
            return getName();
        }
    }
}
