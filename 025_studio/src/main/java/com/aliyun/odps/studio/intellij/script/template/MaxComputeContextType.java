/*
 * Decides whether a live template may be offered at a caret position in a MaxCompute SQL file. The
 * public isInContext(file, offset) rejects other file types and offsets with no PSI leaf, then
 * picks the leaf at the offset, stepping back one character when that leaf is whitespace. It
 * rejects comments and passes the leaf to the subclass's element check. Each nested subclass
 * registers its own context id and tests the leaf's ancestry: Script and Privilege both require a
 * direct child of the script root, while the others require an enclosing select clause, table
 * source or pre-select clause node.
 */
package com.aliyun.odps.studio.intellij.script.template;

import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQLFile;
import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQLFileType;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlElementType;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypes;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;

import org.jetbrains.annotations.NotNull;

public abstract class MaxComputeContextType extends TemplateContextType {
    protected MaxComputeContextType(String id) {
        // Every context shares the group label "MaxCompute"; only the id differs per subclass.
        super(id, "MaxCompute");
    }

    @Override
    public boolean isInContext(
            @NotNull PsiFile file,
            int offset
                              ) {
        if (!(file.getFileType() instanceof OdpsQLFileType)) {
            return false;
        }
        PsiElement idElement = file.findElementAt(offset);
        if (idElement == null) {
            return false;
        }
        // A caret just after a typed word sits on the following whitespace, so one character back
        // finds the word itself; the offset > 0 guard keeps the lookup from going to -1.
        if (idElement instanceof PsiWhiteSpace && offset > 0) {
            idElement = file.findElementAt(offset - 1);
        }
        // No template is offered while the caret is inside a comment.
        if (idElement instanceof PsiComment) {
            return false;
        }
        return isInContext(idElement);
    }

    protected abstract boolean isInContext(@NotNull final PsiElement idElement);

    public static class Script extends MaxComputeContextType {
        public Script() {
            super("MaxComputeScript");
        }

        @Override
        protected boolean isInContext(@NotNull PsiElement idElement) {
            // Identical to Privilege's test, so both contexts apply at exactly the same positions.
            return isParentScript(idElement);
        }
    }

    public static class SelectClause extends MaxComputeContextType {
        public SelectClause() {
            super("MaxComputeSelectClause");
        }

        @Override
        protected boolean isInContext(@NotNull PsiElement idElement) {
            // True if any ancestor of the leaf is a select clause node, however deep the leaf is
            // nested.
            return OdpsqlPsiUtil.getFirstParentOfType(idElement,
                        OdpsParser.SelectClauseContext.class) != null;
        }
    }

    public static class TableSource extends MaxComputeContextType {
        public TableSource() {
            super("MaxComputeTableSource");
        }

        @Override
        protected boolean isInContext(@NotNull PsiElement idElement) {
            return OdpsqlPsiUtil.getFirstParentOfType(idElement,
                    OdpsParser.TableSourceContext.class) != null;
        }
    }

    public static class PreSelectClause extends MaxComputeContextType {
        public PreSelectClause() {
            super("MaxComputePreSelectClause");
        }

        @Override
        protected boolean isInContext(@NotNull PsiElement idElement) {
            return OdpsqlPsiUtil.getFirstParentOfType(idElement,
                    OdpsParser.PreSelectClausesContext.class) != null;
        }
    }

    public static class Privilege extends MaxComputeContextType {
        public Privilege() {
            super("MaxComputePrivilege");
        }

        @Override
        protected boolean isInContext(@NotNull PsiElement idElement) {
            return isParentScript(idElement);
        }

    }

    /**
     * True when the leaf's parent is the file itself or an Odpsql element of type SCRIPT, meaning
     * the leaf sits at statement level.
     */
    private static boolean isParentScript(PsiElement idElement) {
        PsiElement parent = idElement.getParent();
        // Looking through one PsiErrorElement lets a leaf wrapped in a parse error still count as
        // top level.
        if (parent instanceof PsiErrorElement) {
            parent = parent.getParent();
        }
        if (parent instanceof OdpsQLFile) {
            return true;
        }
        if (parent instanceof OdpsqlPsiElement) {
            OdpsqlElementType parentType = ((OdpsqlPsiElement) parent).getPtType();
            return OdpsqlTypes.SCRIPT.equals(parentType);
        }
        return false;
    }
}
