// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileEditor.FileEditorManager (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;

/**
 * The open editors of a project; the project holds the implementation as a component.
 */
public abstract class FileEditorManager {
    public static FileEditorManager getInstance(Project project) {
        return project.getComponent(FileEditorManager.class);
    }

    public abstract FileEditor[] openFile(VirtualFile file, boolean focusEditor);

    public abstract void closeFile(VirtualFile file);

    public abstract boolean isFileOpen(VirtualFile file);

    public abstract VirtualFile[] getOpenFiles();

    public abstract FileEditor[] getEditors(VirtualFile file);

    public abstract FileEditor[] getAllEditors(VirtualFile file);

    public abstract FileEditor getSelectedEditor(VirtualFile file);

    public abstract Editor getSelectedTextEditor();

    public abstract void addTopComponent(FileEditor editor, JComponent component);

    public abstract void removeTopComponent(FileEditor editor, JComponent component);
}
