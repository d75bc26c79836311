/*
 * Offers an editor intention on the CREATE keyword of a create-table statement whose data source
 * is a Select, and rewrites that statement's head into an INSERT OVERWRITE TABLE. isAvailable
 * checks the file type, the keyword and the parent element's AST. invoke hands off to the static
 * createToInsert, which finds the enclosing create-table element again and reads text positions
 * from its AST. It then replaces that range in the document and commits it so the PSI is rebuilt.
 */
package com.aliyun.odps.studio.intellij.compiler.intentions;

import com.aliyun.odps.compiler.CreateTableStatement;
import com.aliyun.odps.compiler.Select;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQLFile;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypes;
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

public class ConvertCreateToInsert extends PsiElementBaseIntentionAction {

    /**
     * Label text comes from the resource bundle; getText and getFamilyName both return it.
     */
    public static final String QUICK_FIX_TEMPLATE = IntelliJStudioBundle.get("intention.quickfix.createToInsert");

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
        createToInsert(project, element);
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor,
                               @NotNull PsiElement element) {
        if (!(element.getContainingFile() instanceof OdpsQLFile)) {
            return false;
        }

        // Only the CREATE keyword token itself qualifies, so the intention is not offered
        // elsewhere in the statement.
        if (!OdpsqlPsiUtil.isOfType(element, OdpsqlTypes.KW_CREATE)) {
            return false;
        }

        if (!(element.getParent() instanceof OdpsqlPsiElement)) {
            return false;
        }

        OdpsqlPsiElement parentPsi = (OdpsqlPsiElement)element.getParent();

        // parent psi should be CreateTableStatement ...
        if (!(parentPsi.getAst() instanceof CreateTableStatement)) {
            return false;
        }

        CreateTableStatement cts = (CreateTableStatement) parentPsi.getAst();
        // A create-table without a Select source, such as a plain column definition, has nothing
        // to insert from, so the intention stays hidden.
        return cts.getDataSource() instanceof Select;
    }

    @Override
    public boolean startInWriteAction() {
        // The edit changes the document, so it must run inside a write action.
        return true;
    }

    public static void createToInsert(@NotNull Project project, @NotNull PsiElement psiElement) {
        PsiElement ctsEle = OdpsqlPsiUtil.getFirstParentOfType(
                psiElement, OdpsParser.CreateTableStatementContext.class);

        // If the caret is not inside a create-table statement built as an OdpsqlPsiElement, the
        // call does nothing.
        if (ctsEle == null || !(ctsEle instanceof OdpsqlPsiElement)) {
            return;
        }

        SyntaxTreeNode stn = ((OdpsqlPsiElement)ctsEle).getAst();

        if (stn == null || !(stn instanceof CreateTableStatement)) {
            return;
        }

        CreateTableStatement cts = (CreateTableStatement)stn;

        // The table name is taken from its parse-tree text, so it keeps its original spelling and
        // qualification.
        String insertText = "INSERT OVERWRITE TABLE " + cts.getName().parseTreeInfo().text();

        int startPos = cts.parseTreeInfo().pos().getPos();
        // The end stops one character before the data source, so that character is kept. For
        // example, with the statement at 0 and SELECT at 18, range 0..17 is replaced and the
        // separator at 17 stays before SELECT.
        int endPos = cts.getDataSource().parseTreeInfo().pos().getPos() - 1;

        Document document = FileDocumentManager.getInstance().getDocument(
                psiElement.getContainingFile().getVirtualFile());

        // replaceString treats the end offset as exclusive; the positions are used directly as
        // document offsets.
        document.replaceString(startPos, endPos, insertText);
        // Committing makes the PSI and AST match the edited text before anything else reads them.
        PsiDocumentManager.getInstance(project).commitDocument(document);
    }
}
