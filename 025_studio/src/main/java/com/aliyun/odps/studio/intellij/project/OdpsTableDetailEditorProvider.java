/*
 * Tells the IDE to open an OdpsTableVirtualFile in OdpsTableDetailEditor and to hide the default
 * editor. The editor chooses a detail worker by the raw table's type, a local worker for
 * LocalTable and an SDK worker otherwise. It builds the detail and partition views on that one
 * worker and passes itself as the ViewWorker, so the views call back into importData and
 * exportData, which go through OdpsDataTransfer. The editor keeps no state to save: readState
 * returns the shared empty state, writeState writes nothing and isModified is always false.
 */
package com.aliyun.odps.studio.intellij.project;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.studio.project.explorer.SdkTableDetailWorker;
import com.aliyun.odps.studio.project.explorer.TableDetailWorker;
import com.aliyun.odps.studio.project.explorer.TableExDetailView;
import com.aliyun.odps.studio.project.explorer.TableExPartitionView;
import com.aliyun.odps.studio.project.explorer.localrun.LocalTable;
import com.aliyun.odps.studio.project.explorer.localrun.LocalTableDetailWorker;
import com.aliyun.odps.studio.project.explorer.localrun.TableEx;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.FileEditorStateLevel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Opens the detail view of a table (schema, partitions, data preview) for OdpsTableVirtualFile,
 * in place of the default editor; import and export go through OdpsDataTransfer.
 */
public class OdpsTableDetailEditorProvider implements FileEditorProvider {
    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        // Only this file type is accepted; every other file keeps its usual editors.
        return virtualFile instanceof OdpsTableVirtualFile;
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        return new OdpsTableDetailEditor(project, (OdpsTableVirtualFile) virtualFile);
    }

    @Override
    public void disposeEditor(@NotNull FileEditor fileEditor) {
        // OdpsTableDetailEditor's dispose is empty, so this releases nothing of its own.
        fileEditor.dispose();
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        // The id under which the IDE knows this editor type.
        return "ODPS_TABLE_DETAIL";
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        // Only this editor opens for the file, with no default text editor beside it.
        return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
    }

    @NotNull
    @Override
    public FileEditorState readState(@NotNull Element element, @NotNull Project project, @NotNull VirtualFile virtualFile) {
        // Nothing is stored, so the shared empty state is always returned.
        return FileEditorState.INSTANCE;
    }

    @Override
    public void writeState(@NotNull FileEditorState fileEditorState, @NotNull Project project, @NotNull Element element) {
    }

    /**
     * The editor of a table: its component is the table's TableExDetailView.
     */
    public static class OdpsTableDetailEditor extends UserDataHolderBase implements FileEditor, TableDetailWorker.ViewWorker {
        private final Project project;
        private final OdpsTableVirtualFile file;
        private final StudioOdpsProject odpsProject;
        private final TableExDetailView detailView;
        private final TableExPartitionView partitionView;

        public OdpsTableDetailEditor(Project project, OdpsTableVirtualFile file) {
            this.project = project;
            this.file = file;
            // The StudioOdpsProject comes from the file and is shared by both workers and the data
            // transfers.
            this.odpsProject = file.getOdpsProject();
            TableEx table = file.getTable();
            // Any raw table that is not a LocalTable is cast to the SDK Table, so the raw table
            // must be one of those two types or the cast throws.
            TableDetailWorker worker = table.getRawTable() instanceof LocalTable
                    ? new LocalTableDetailWorker(odpsProject, (LocalTable) table.getRawTable(), this)
                    : new SdkTableDetailWorker(odpsProject, (Table) table.getRawTable(), this);
            // The preview partition and whether the preview starts open come from the file, so the
            // view opens in the state the file carries.
            detailView = new TableExDetailView(worker, table.getProject(), table.getName(),
                    file.getPreviewPartitionSpec(), file.isPreviewOpen());
            // The partition view uses the same worker as the detail view.
            partitionView = new TableExPartitionView(worker);
        }

        @Override
        public void importData(PartitionSpec partitionSpec, TableEx table) {
            // A new OdpsDataTransfer is made for each call; nothing is kept between transfers.
            new OdpsDataTransfer(project, odpsProject).importTable(table, partitionSpec);
        }

        @Override
        public void exportData(PartitionSpec partitionSpec, TableEx table) {
            new OdpsDataTransfer(project, odpsProject).exportTable(table, partitionSpec);
        }

        @Override
        public TableExDetailView getDetailViewTab() {
            return detailView;
        }

        @Override
        public TableExPartitionView getPartitionViewTab() {
            return partitionView;
        }

        @NotNull
        @Override
        public JComponent getComponent() {
            // detailView is both the component and the focus target; partitionView is only reached
            // through getPartitionViewTab.
            return detailView;
        }

        @Override
        public JComponent getPreferredFocusedComponent() {
            return detailView;
        }

        @NotNull
        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public void setState(@NotNull FileEditorState fileEditorState) {
        }

        @Override
        public boolean isModified() {
            // Always false, so the IDE never treats the editor as holding unsaved changes.
            return false;
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public void selectNotify() {
        }

        @Override
        public void deselectNotify() {
        }

        @Override
        public void addPropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {
        }

        @Override
        public void removePropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {
        }

        @Override
        public BackgroundEditorHighlighter getBackgroundHighlighter() {
            // Null means no background highlighting for this editor.
            return null;
        }

        @Override
        public FileEditorLocation getCurrentLocation() {
            return null;
        }

        /**
         * The editor holds nothing of its own to release.
         */
        @Override
        public void dispose() {
        }
    }
}
