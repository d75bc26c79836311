// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.fileEditor.impl.text.TextEditorImpl (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * A file's text editor: the editor of its document.
 */
public class TextEditorImpl extends UserDataHolderBase implements TextEditor {
    private final VirtualFile file;
    private final EditorImpl editor;

    public TextEditorImpl(Project project, VirtualFile file) {
        this.file = file;
        this.editor = new EditorImpl(FileDocumentManager.getInstance().getDocument(file), project, file, !file.isWritable());
    }

    @Override
    public Editor getEditor() {
        return editor;
    }

    @Override
    public VirtualFile getFile() {
        return file;
    }

    @Override
    public JComponent getComponent() {
        return editor.getComponent();
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
        return editor.getContentComponent();
    }

    @Override
    public String getName() {
        return "Text";
    }

    /**
     * The state is ignored here; the real editor restores the caret, selection and scroll position
     * from it.
     */
    @Override
    public void setState(FileEditorState state) {
    }

    @Override
    public boolean isModified() {
        return FileDocumentManager.getInstance().isDocumentUnsaved(editor.getDocument());
    }

    @Override
    public boolean isValid() {
        return file.isValid();
    }

    @Override
    public void selectNotify() {
    }

    @Override
    public void deselectNotify() {
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public BackgroundEditorHighlighter getBackgroundHighlighter() {
        return null;
    }

    @Override
    public FileEditorLocation getCurrentLocation() {
        return null;
    }

    /**
     * This stub never navigates, while the real editor accepts a descriptor of its own file and
     * moves the caret there.
     */
    @Override
    public boolean canNavigateTo(Navigatable navigatable) {
        return false;
    }

    @Override
    public void navigateTo(Navigatable navigatable) {
    }

    @Override
    public void dispose() {
        editor.release();
    }
}
