/*
 * Offers an intention on a star in a select list and replaces it with the column names it stands
 * for. isAvailable accepts any element in an OdpsQL file whose parent element's AST is a
 * WildCardColumnExpression. expandStar walks up to the enclosing select clause and picks out the
 * clause's columns that share the star's parse-tree info. It joins them with commas and writes the
 * result over the caret element's text range.
 */
package com.aliyun.odps.studio.intellij.compiler.intentions;

import com.aliyun.odps.compiler.ColumnSpec;
import com.aliyun.odps.compiler.ParseTreeInfo;
import com.aliyun.odps.compiler.SelectClause;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.SyntaxTreeNodeList;
import com.aliyun.odps.compiler.WildCardColumnExpression;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQLFile;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

/**
 * Intention that replaces a star in a select list with the columns it stands for written out.
 */
public class ExpandColumnList extends PsiElementBaseIntentionAction {

    /**
     * Label text comes from the resource bundle; getText and getFamilyName both return it.
     */
    public static final String QUICK_FIX_TEMPLATE = IntelliJStudioBundle.get("inspect.quickfix.allColumns");

    @NotNull
    @Override
    public String getFamilyName() {
        return getText();
    }

    @NotNull
    public String getText() {
        return QUICK_FIX_TEMPLATE;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor,
                       @NotNull PsiElement element) throws IncorrectOperationException {
        expandStar(project, element);
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor,
                               @NotNull PsiElement element) {
        if (!(element.getContainingFile() instanceof OdpsQLFile)) {
            return false;
        }

        // The parent must carry an AST to tell whether it is a wildcard, so other parents are
        // rejected here.
        if (!(element.getParent() instanceof OdpsqlPsiElement)) {
            return false;
        }

        OdpsqlPsiElement parentPsi = (OdpsqlPsiElement)element.getParent();

        // parent psi should be a wildcard column expression ...
        return parentPsi.getAst() instanceof WildCardColumnExpression;
    }

    @Override
    public boolean startInWriteAction() {
        // The expansion edits the document, so it must run inside a write action.
        return true;
    }

    public static void expandStar(@NotNull Project project, @NotNull PsiElement psiElement) {
        PsiElement selectClauseEle = OdpsqlPsiUtil.getFirstParentOfType(
                psiElement, OdpsParser.SelectClauseContext.class);

        // If there is no enclosing select clause built as an OdpsqlPsiElement, nothing is changed.
        if (selectClauseEle == null || !(selectClauseEle instanceof OdpsqlPsiElement)) {
            return;
        }

        SyntaxTreeNode stn = ((OdpsqlPsiElement)selectClauseEle).getAst();

        if (stn == null || !(stn instanceof SelectClause)) {
            return;
        }

        SelectClause selectClause = (SelectClause) stn;

        // The columns come from the parsed select clause, so the expansion relies on the AST built
        // during parsing. Type checking put the star's columns in place of the star, each with the
        // star's position, so only those are written out.
        SyntaxTreeNodeList<ColumnSpec> columns = selectClause.getColumns();
        // The parent is cast without a check, which relies on isAvailable having confirmed it is
        // an OdpsqlPsiElement wrapping the star.
        ParseTreeInfo starPt = ((OdpsqlPsiElement) psiElement.getParent()).getAst().pt;

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (ColumnSpec column : columns) {
            // This compares references, not content, so only columns holding the very same
            // ParseTreeInfo object as the star match. Explicitly listed columns are skipped even
            // if they have the same text.
            if (column.pt != starPt)
                continue;
            // The flag puts a separator only between names. For example, star columns a and b give
            // "a, b", and a single column c gives "c".
            if (first)
                first = false;
            else
                sb.append(", ");
            sb.append(column.toString());
        }

        Document document = FileDocumentManager.getInstance().getDocument(
                psiElement.getContainingFile().getVirtualFile());

        // Only the caret element's range is replaced. If no column matched, the star is replaced
        // by an empty string.
        document.replaceString(psiElement.getTextRange().getStartOffset(),
                psiElement.getTextRange().getEndOffset(), sb.toString());
        // Committing makes the PSI match the new text before other code reads it.
        PsiDocumentManager.getInstance(project).commitDocument(document);
    }
}
