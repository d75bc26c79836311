// Stand-in for the IntelliJ Platform 183 class com.intellij.psi.util.PsiUtilBase (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.psi.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

/**
 * PSI helpers.
 */
public class PsiUtilBase {
    /**
     * The PSI file of the editor's document, or null.
     */
    public static PsiFile getPsiFileInEditor(Editor editor, Project project) {
        return PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    }
}
