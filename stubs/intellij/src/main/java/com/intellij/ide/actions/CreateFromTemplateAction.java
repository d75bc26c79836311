// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.actions.CreateFromTemplateAction (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.actions;

import java.util.Collections;
import java.util.Map;

import javax.swing.Icon;

import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

/**
 * An action that creates an element from a template in the directory of the view: it asks for the
 * name and kind, creates the element and selects it in the view.
 */
public abstract class CreateFromTemplateAction<T extends PsiElement> extends AnAction {
    protected static final com.intellij.openapi.diagnostic.Logger LOG =
            com.intellij.openapi.diagnostic.Logger.getInstance("#com.intellij.ide.actions.CreateFromTemplateAction");
    protected CreateFromTemplateAction(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    protected abstract void buildDialog(Project project, PsiDirectory directory, CreateFileFromTemplateDialog.Builder builder);

    protected abstract T createFile(String name, String templateName, PsiDirectory dir);

    protected abstract String getActionName(PsiDirectory directory, String newName, String templateName);

    protected String getErrorTitle() {
        return "Cannot Create File";
    }

    protected void postProcess(T createdElement, String templateName, Map<String, String> customProperties) {
    }

    /**
     * This stub needs only a project and a view, while the platform's version also requires the
     * view to have at least one directory.
     */
    protected boolean isAvailable(DataContext dataContext) {
        return CommonDataKeys.PROJECT.getData(dataContext) != null && LangDataKeys.IDE_VIEW.getData(dataContext) != null;
    }

    @Override
    public void update(AnActionEvent e) {
        e.getPresentation().setEnabledAndVisible(isAvailable(e.getDataContext()));
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        Project project = e.getProject();
        IdeView view = LangDataKeys.IDE_VIEW.getData(e.getDataContext());
        if (project == null || view == null) {
            return;
        }
        PsiDirectory dir = view.getOrChooseDirectory();
        if (dir == null) {
            return;
        }
        CreateFileFromTemplateDialog.Builder builder = CreateFileFromTemplateDialog.createDialog(project);
        buildDialog(project, dir, builder);
        CreateFileFromTemplateDialog dialog = builder.getDialog();
        if (dialog.showAndGet()) {
            T created = create(dialog.getEnteredName(), dialog.getSelectedTemplateName(), dir);
            if (created != null) {
                view.selectElement(created);
            }
        }
    }

    /** Creates the element of the name and template in the folder, reporting a failure. */
    public T create(String name, String templateName, PsiDirectory dir) {
        // This stub calls createFile directly, outside any write action or undoable command,
        // whereas the platform's version runs the creation inside a write command.
        try {
            T created = createFile(name, templateName, dir);
            if (created != null) {
                postProcess(created, templateName, Collections.emptyMap());
            }
            return created;
        } catch (RuntimeException ex) {
            Messages.showErrorDialog(ex.getMessage(), getErrorTitle());
            return null;
        }
    }
}
