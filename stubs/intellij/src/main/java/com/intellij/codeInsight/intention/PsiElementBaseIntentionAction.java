// Stand-in for the IntelliJ Platform 183 class com.intellij.codeInsight.intention.PsiElementBaseIntentionAction (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

/**
 * An intention on the PSI element at the caret.
 */
public abstract class PsiElementBaseIntentionAction implements IntentionAction {
    public abstract void invoke(Project project, Editor editor, PsiElement element) throws IncorrectOperationException;

    public abstract boolean isAvailable(Project project, Editor editor, PsiElement element);

    @Override
    public final void invoke(Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
        // The platform class first checks that the file may be modified and stops if not, but this
        // stub passes the element at the caret on without that check.
        PsiElement element = getElement(editor, file);
        if (element != null) {
            invoke(project, editor, element);
        }
    }

    @Override
    public final boolean isAvailable(Project project, Editor editor, PsiFile file) {
        PsiElement element = getElement(editor, file);
        return element != null && isAvailable(project, editor, element);
    }

    private static PsiElement getElement(Editor editor, PsiFile file) {
        if (editor == null || file == null) {
            return null;
        }
        return file.findElementAt(editor.getCaretModel().getOffset());
    }

    @Override
    public boolean startInWriteAction() {
        return true;
    }
}
