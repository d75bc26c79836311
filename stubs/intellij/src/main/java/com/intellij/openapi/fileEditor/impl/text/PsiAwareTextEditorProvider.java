// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * The text editor of files that are not binary.
 */
public class PsiAwareTextEditorProvider implements FileEditorProvider {
    @Override
    public boolean accept(Project project, VirtualFile file) {
        // Unlike IntelliJ, files too large to load are accepted too.
        return !file.isDirectory() && !file.getFileType().isBinary();
    }

    @Override
    public FileEditor createEditor(Project project, VirtualFile file) {
        return new TextEditorImpl(project, file);
    }

    public void disposeEditor(TextEditor editor) {
        editor.dispose();
    }

    @Override
    public String getEditorTypeId() {
        return "text-editor";
    }

    @Override
    public FileEditorPolicy getPolicy() {
        return FileEditorPolicy.NONE;
    }
}
