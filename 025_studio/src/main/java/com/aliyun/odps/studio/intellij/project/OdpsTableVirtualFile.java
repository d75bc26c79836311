/*
 * Read-only virtual file with no content that stands for a MaxCompute table, so the IDE can open a
 * table view in an editor tab. It records the owning studio project, the table, an optional
 * partition spec to preview, and whether the data preview opens at the start. Its path is
 * "project.table", so two instances for the same table compare equal whatever partition spec or
 * preview flag they carry. File-system queries return fixed empty answers.
 */
package com.aliyun.odps.studio.intellij.project;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.intellij.component.model.MockVirtualFile;
import com.aliyun.odps.studio.project.explorer.localrun.TableEx;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class OdpsTableVirtualFile extends MockVirtualFile {
    private StudioOdpsProject studioOdpsProject;
    private TableEx table;
    private String previewPartitionSpec;
    private boolean previewOpen;
    private boolean isPartitionTable;

    /**
     * The data preview starts closed when the flag is not given.
     */
    public OdpsTableVirtualFile(StudioOdpsProject studioOdpsProject, TableEx table, String partitionSpec) {
        this(studioOdpsProject, table, partitionSpec, false);
    }

    public OdpsTableVirtualFile(StudioOdpsProject studioOdpsProject, TableEx table, String partitionSpec, boolean previewDataOpen) {
        super(false, table.getName());
        this.studioOdpsProject = studioOdpsProject;
        this.table = table;
        this.previewPartitionSpec = partitionSpec;
        this.previewOpen = previewDataOpen;
        // table.isPartitioned() may throw. In that case, the table is treated as partitioned only
        // when a non-blank partition spec was given, for example "pt=1".
        try {
            this.isPartitionTable = table.isPartitioned();
        } catch (Exception e) {
            this.isPartitionTable = StringUtil.isNotBlank(partitionSpec);
        }
    }

    public StudioOdpsProject getOdpsProject() {
        return studioOdpsProject;
    }

    public TableEx getTable() {
        return table;
    }

    public String getPreviewPartitionSpec() {
        return previewPartitionSpec;
    }

    public boolean isPartitionTable() {
        return isPartitionTable;
    }

    public boolean isPreviewOpen() {
        return previewOpen;
    }

    @Override
    @NotNull
    public String getName() {
        // The tab title comes from getTitleName, while the super constructor received the plain
        // table name.
        return table.getTitleName();
    }

    @NotNull
    @Override
    public String getPath() {
        // Example: project "p" and table "t" give "p.t"; equals relies on this string.
        return String.format("%s.%s", table.getProject(), table.getName());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof OdpsTableVirtualFile) {
            return getPath().equals(((OdpsTableVirtualFile) o).getPath());
        } else {
            return false;
        }
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public VirtualFile getParent() {
        return null;
    }

    @Override
    public VirtualFile[] getChildren() {
        return new VirtualFile[0];
    }

    @NotNull
    @Override
    public byte[] contentsToByteArray() throws IOException {
        return new byte[0];
    }

    @Override
    public long getTimeStamp() {
        return 0;
    }

    @Override
    public long getLength() {
        return 0;
    }

    @Override
    public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {

    }

    @Override
    public InputStream getInputStream() throws IOException {
        return null;
    }
}
