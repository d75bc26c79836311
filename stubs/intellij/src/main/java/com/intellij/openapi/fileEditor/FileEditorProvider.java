// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileEditor.FileEditorProvider (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jdom.Element;

/**
 * Creates the editors of the files it accepts.
 */
public interface FileEditorProvider {
    boolean accept(Project project, VirtualFile file);

    FileEditor createEditor(Project project, VirtualFile file);

    default void disposeEditor(FileEditor editor) {
        editor.dispose();
    }

    default FileEditorState readState(Element sourceElement, Project project, VirtualFile file) {
        return FileEditorState.INSTANCE;
    }

    default void writeState(FileEditorState state, Project project, Element targetElement) {
    }

    String getEditorTypeId();

    FileEditorPolicy getPolicy();
}
