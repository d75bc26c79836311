package com.aliyun.odps.studio.intellij.project;

import com.aliyun.odps.studio.intellij.component.model.MockVirtualFile;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

/**
 * The in-memory file the project explorer opens to show a project's details; files of the same
 * project are equal.
 */
public class OdpsProjectVirtualFile extends MockVirtualFile {
    private final StudioOdpsProject odpsProject;

    public OdpsProjectVirtualFile(StudioOdpsProject odpsProject) {
        // The file's name is the project's name, and equality and hashing go by it.
        super(false, odpsProject.getProjectName());
        this.odpsProject = odpsProject;
    }

    public StudioOdpsProject getOdpsProject() {
        return odpsProject;
    }

    @Override
    public boolean isWritable() {
        // Always read-only.
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes by the name alone, not by the StudioOdpsProject object, matching hashCode.
        return o instanceof OdpsProjectVirtualFile
                && getName().equals(((OdpsProjectVirtualFile) o).getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
