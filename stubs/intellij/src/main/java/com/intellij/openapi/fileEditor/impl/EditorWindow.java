// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileEditor.impl.EditorWindow (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.vfs.VirtualFile;

/**
 * The editor window of a project: the file selected in it.
 */
public class EditorWindow {
    private final FileEditorManagerImpl manager;

    EditorWindow(FileEditorManagerImpl manager) {
        this.manager = manager;
    }

    public VirtualFile getSelectedFile() {
        return manager.getSelectedFile();
    }
}
