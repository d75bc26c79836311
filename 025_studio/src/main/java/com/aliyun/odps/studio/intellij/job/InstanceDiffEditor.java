/*
 * Hosts an InstanceDiffView as an IntelliJ file editor, comparing the left and right instances
 * held by an InstanceDiffVirtualFile. The view is created once in the constructor, returned by
 * getComponent and released in dispose. Every other FileEditor method returns a fixed value or
 * does nothing, and the editor always reports itself valid.
 */
package com.aliyun.odps.studio.intellij.job;

import com.aliyun.odps.studio.intellij.job.ui.diff.InstanceDiffView;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.FileEditorStateLevel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstanceDiffEditor extends UserDataHolderBase implements FileEditor {
    private InstanceDiffView innerView;

    public InstanceDiffEditor(Project project, InstanceDiffVirtualFile virtualFile) {
        // The project and both instances go straight to the view. Unlike the detail editor, no
        // init call follows construction, and no reference to the virtual file is kept.
        this.innerView = new InstanceDiffView(project, virtualFile.getLeftInstance(), virtualFile.getRightInstance());
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return this.innerView;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return null;
    }

    @NotNull
    @Override
    public String getName() {
        return "Job Diff";
    }

    @Override
    public void setState(@NotNull FileEditorState fileEditorState) {

    }

    @NotNull
    @Override
    public FileEditorState getState(@NotNull FileEditorStateLevel fileEditorStateLevel) {
        return FileEditorState.INSTANCE;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public boolean isValid() {
        // This always returns true. Unlike the detail editor, validity is not taken from the
        // virtual file, so closing the tab is the only thing that ends this editor.
        return true;
    }

    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {

    }

    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {

    }

    @Nullable
    @Override
    public BackgroundEditorHighlighter getBackgroundHighlighter() {
        return null;
    }

    @Nullable
    @Override
    public FileEditorLocation getCurrentLocation() {
        return null;
    }

    @Override
    public void selectNotify() {

    }

    @Override
    public void deselectNotify() {

    }

    @Override
    public void dispose() {
        // This releases the diff view only. Unlike the detail editor, the virtual file's left and
        // right instances are left in place.
        this.innerView.dispose();
    }
}
