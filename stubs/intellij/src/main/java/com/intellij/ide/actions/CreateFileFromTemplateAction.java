// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.actions.CreateFileFromTemplateAction (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.actions;

import java.util.Properties;

import javax.swing.Icon;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

/**
 * Creates a file from a file template: the name given, the template's text with its variables.
 */
public abstract class CreateFileFromTemplateAction extends CreateFromTemplateAction<PsiFile> {
    protected CreateFileFromTemplateAction(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    @Override
    protected PsiFile createFile(String name, String templateName, PsiDirectory dir) {
        return createFileFromTemplate(name, FileTemplateManager.getInstance(dir.getProject()).getCodeTemplate(templateName), dir);
    }

    /**
     * Unlike IntelliJ, this stub does not open the new file in an editor.
     */
    public static PsiFile createFileFromTemplate(String name, FileTemplate template, PsiDirectory dir) {
        Properties properties = new Properties(FileTemplateManager.getInstance(dir.getProject()).getDefaultProperties());
        properties.setProperty(FileTemplate.ATTRIBUTE_NAME, name);
        String fileName = name.endsWith("." + template.getExtension()) ? name : name + "." + template.getExtension();
        try {
            PsiElement element = FileTemplateUtil.createFromTemplate(template, fileName, properties, dir);
            return element == null ? null : element.getContainingFile();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
