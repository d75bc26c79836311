/*
 * Registers the diff editor with the IDE. It claims only InstanceDiffVirtualFile instances, builds
 * an InstanceDiffEditor for each one, and hides the default editor so that only the diff view is
 * shown. No editor state is persisted: reading returns the shared empty state and writing does
 * nothing.
 */
package com.aliyun.odps.studio.intellij.job;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class InstanceDiffEditorProvider implements FileEditorProvider {
    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        // Matching by type keeps this provider away from every other file, so the cast in
        // createEditor cannot fail for a file this method accepted.
        return virtualFile instanceof InstanceDiffVirtualFile;
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        return new InstanceDiffEditor(project, (InstanceDiffVirtualFile) virtualFile);
    }

    @Override
    public void disposeEditor(@NotNull FileEditor fileEditor) {
        // Disposal is handed to the editor itself, which releases its diff view.
        fileEditor.dispose();
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        return "INSTANCE_DIFF";
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        // HIDE_DEFAULT_EDITOR stops the IDE's default editor for an unknown file type from
        // appearing next to the diff view.
        return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
    }

    @NotNull
    @Override
    public FileEditorState readState(@NotNull Element element, @NotNull Project project, @NotNull VirtualFile virtualFile) {
        return FileEditorState.INSTANCE;
    }

    @Override
    public void writeState(@NotNull FileEditorState fileEditorState, @NotNull Project project, @NotNull Element element) {

    }
}
