/*
 * Wraps a StudioOdpsProject in a named, in-memory virtual file so that code holding the file can
 * reach the project from it. The file reports the OdpsQL file type and is read-only.
 */
package com.aliyun.odps.studio.intellij.project;

import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQLFileType;
import com.aliyun.odps.studio.intellij.component.model.MockVirtualFile;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.fileTypes.FileType;

import org.jetbrains.annotations.NotNull;

public class ProjectHolderVirtualFile extends MockVirtualFile {

    private StudioOdpsProject odpsProject;

    public ProjectHolderVirtualFile(String name, StudioOdpsProject project) {
        super(name);
        this.odpsProject = project;
    }

    public StudioOdpsProject getOdpsProject() {
        return odpsProject;
    }

    @Override
    public @NotNull FileType getFileType() {
        // Reporting the OdpsQL type lets the platform handle this file as OdpsQL source.
        return OdpsQLFileType.INSTANCE;
    }

    @Override
    public boolean isWritable() {
        return false;
    }

}
