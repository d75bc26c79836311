/*
 * Wraps an InstanceInfoView as an IntelliJ file editor for an InstanceDetailVirtualFile. The view
 * is built from the file's ODPS project and instance when the editor is constructed. The editor's
 * validity comes from the virtual file, so once dispose marks the file invalid the editor reports
 * itself invalid too. Dispose tears down the view, clears the PSI file manager's view provider for
 * the file, then invalidates the file and drops its instance reference. State, modification
 * tracking, listeners, highlighting and location return fixed values or do nothing.
 */
package com.aliyun.odps.studio.intellij.job;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.intellij.job.ui.InstanceInfoView;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.FileEditorStateLevel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.impl.PsiManagerEx;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstanceDetailEditor extends UserDataHolderBase implements FileEditor {
    private InstanceInfoView innerView;
    private Project project;
    private InstanceDetailVirtualFile virtualFile;

    public InstanceDetailEditor(Project project, InstanceDetailVirtualFile virtualFile) {
        this.project = project;
        this.virtualFile = virtualFile;
        this.innerView = new InstanceInfoView(project, virtualFile.getOdpsProject(),
                virtualFile.getInstanceEx());
        // The view is initialized right after it is created, so getComponent never hands the IDE a
        // view that has not been initialized.
        this.innerView.init();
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
        return "Instance Detail";
    }

    @Override
    public void setState(@NotNull FileEditorState fileEditorState) {

    }

    @NotNull
    @Override
    public FileEditorState getState(@NotNull FileEditorStateLevel fileEditorStateLevel) {
        // No per-editor state is kept, so the shared empty state is returned for every level, and
        // setState ignores whatever it receives.
        return FileEditorState.INSTANCE;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public boolean isValid() {
        // This follows the virtual file's flag, which dispose sets to false, so the editor turns
        // invalid at the same moment as its file.
        return this.virtualFile.isValid();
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
    public void dispose() {
        if (this.innerView != null) {
            this.innerView.dispose();
            try {
                // This clears the view provider that the PSI file manager keeps for this virtual
                // file, so no provider stays bound to the file once the editor is gone.
                PsiManagerEx.getInstanceEx(project)
                        .getFileManager()
                        .setViewProvider(virtualFile, null);
            } catch (Throwable t) {
                StudioManager.getInstance().getStudioLogger()
                        .error(InstanceDetailEditor.class, "dispose instance detail editor failed", t);
            }
            // Marking the file invalid also makes this editor's isValid return false, and setting
            // the instance to null drops the file's reference to it.
            this.virtualFile.setValid(false);
            this.virtualFile.setInstanceEx(null);
        }
    }

    @Override
    public void selectNotify() {

    }

    @Override
    public void deselectNotify() {

    }
}
