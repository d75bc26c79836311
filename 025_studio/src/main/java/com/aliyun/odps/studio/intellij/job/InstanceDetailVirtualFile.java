/*
 * Represents one job instance as a virtual file so that the IDE can open it in an editor tab. The
 * file is named after the instance's virtual file name and is tied to an ODPS project through its
 * parent class. It reports zero length and an unknown file type. It also carries the click source
 * and a validity flag that starts true and is turned false by InstanceDetailEditor when that
 * editor is disposed.
 */
package com.aliyun.odps.studio.intellij.job;

import com.aliyun.odps.studio.intellij.project.ProjectHolderVirtualFile;
import com.aliyun.odps.studio.job.info.InstanceDetailClickSource;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypes;

import org.jetbrains.annotations.NotNull;

public class InstanceDetailVirtualFile extends ProjectHolderVirtualFile {
    private InstanceEx instanceEx;
    private InstanceDetailClickSource clickSource;
    /**
     * This starts as true, and InstanceDetailEditor.dispose sets it to false, after which isValid
     * reports the file as no longer usable.
     */
    private boolean isValid = true;

    public InstanceDetailVirtualFile(InstanceEx instanceEx, StudioOdpsProject odpsProject,
                                     InstanceDetailClickSource clickSource) {
        super(instanceEx.getVirtualFileName(), odpsProject);
        this.instanceEx = instanceEx;
        this.clickSource = clickSource;
    }

    @Override
    public boolean isCharsetSet() {
        return false;
    }

    @Override
    public long getLength() {
        return 0;
    }

    @NotNull
    @Override
    public FileType getFileType() {
        return FileTypes.UNKNOWN;
    }

    public InstanceDetailClickSource getClickSource() {
        return clickSource;
    }

    public InstanceEx getInstanceEx() {
        return instanceEx;
    }

    /**
     * InstanceDetailEditor.dispose calls this with null when its editor is torn down.
     */
    public void setInstanceEx(InstanceEx instanceEx) {
        this.instanceEx = instanceEx;
    }

    @Override
    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }
}
