// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.actions.CreateTemplateInPackageAction (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.actions;

import javax.swing.Icon;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.util.IncorrectOperationException;

/**
 * Creates an element of a package (a class) from a template in a source folder and opens it at the
 * element's navigation place.
 */
public abstract class CreateTemplateInPackageAction<T extends PsiElement> extends CreateFromTemplateAction<T> {
    /**
     * inSourceOnly is ignored here; the platform class keeps it to offer the action only inside
     * source roots.
     */
    protected CreateTemplateInPackageAction(String text, String description, Icon icon, boolean inSourceOnly) {
        super(text, description, icon);
    }

    protected abstract T doCreate(PsiDirectory dir, String className, String templateName) throws IncorrectOperationException;

    protected abstract PsiElement getNavigationElement(T createdElement);

    protected String removeExtension(String templateName, String className) {
        return className;
    }

    public boolean startInWriteAction() {
        return true;
    }

    @Override
    protected T createFile(String name, String templateName, PsiDirectory dir) {
        return doCreate(dir, removeExtension(templateName, name), templateName);
    }

    /** Opens the created element's file with the caret after its name. */
    protected void moveCaretAfterNameIdentifier(PsiNameIdentifierOwner createdElement) {
        PsiElement name = createdElement.getNameIdentifier();
        if (name != null && name.getContainingFile().getVirtualFile() != null) {
            FileEditorManager manager = FileEditorManager.getInstance(createdElement.getProject());
            manager.openFile(name.getContainingFile().getVirtualFile(), true);
            Editor editor = manager.getSelectedTextEditor();
            if (editor != null) {
                editor.getCaretModel().moveToOffset(name.getTextRange().getEndOffset());
            }
        }
    }
}
