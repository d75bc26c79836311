// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileEditor.OpenFileDescriptor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

/**
 * A file (and offset) to navigate to: it opens in the project's editors.
 */
public class OpenFileDescriptor implements Navigatable {
    private final Project project;
    private final VirtualFile file;
    private final int offset;

    public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
        this.project = project;
        this.file = file;
        this.offset = offset;
    }

    public OpenFileDescriptor(Project project, VirtualFile file) {
        this(project, file, -1);
    }

    public VirtualFile getFile() {
        return file;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * The offset is ignored and the file only opens; IntelliJ also puts the caret there.
     */
    public void navigateInEditor(Project project, boolean requestFocus) {
        FileEditorManager.getInstance(project).openFile(file, requestFocus);
    }

    @Override
    public void navigate(boolean requestFocus) {
        navigateInEditor(project, requestFocus);
    }

    @Override
    public boolean canNavigate() {
        return file.isValid();
    }

    @Override
    public boolean canNavigateToSource() {
        return canNavigate();
    }
}
