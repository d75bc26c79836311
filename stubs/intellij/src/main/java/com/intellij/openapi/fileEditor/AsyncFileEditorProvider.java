// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileEditor.AsyncFileEditorProvider (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileEditor;

/**
 * A file editor provider that prepares its editor in steps.
 */
public interface AsyncFileEditorProvider extends FileEditorProvider {
    Builder createEditorAsync(com.intellij.openapi.project.Project project, com.intellij.openapi.vfs.VirtualFile file);

    abstract class Builder {
        public abstract FileEditor build();
    }
}
