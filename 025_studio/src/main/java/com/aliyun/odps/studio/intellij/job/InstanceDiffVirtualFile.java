/*
 * Describes a comparison of two project instances as a read-only, zero-length virtual file with an
 * unknown type, so that a diff of two jobs can open in an editor tab. Its name is built from the
 * two shortened instance ids. The two instances are kept for InstanceDiffEditor to compare and for
 * JobDiffAction to check whether the same pair is already open.
 */
package com.aliyun.odps.studio.intellij.job;

import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.intellij.component.model.MockVirtualFile;
import com.aliyun.odps.studio.job.info.ProjectInstance;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypes;

import org.jetbrains.annotations.NotNull;

public class InstanceDiffVirtualFile extends MockVirtualFile {
    private ProjectInstance leftInstance;
    private ProjectInstance rightInstance;

    public InstanceDiffVirtualFile(@NotNull ProjectInstance leftInstance, @NotNull ProjectInstance rightInstance) {
        // buildFileName is static because it runs inside the super call, before this object's
        // fields have been set, so it reads the arguments directly.
        super(buildFileName(leftInstance.getInstanceEx(), rightInstance.getInstanceEx()));
        this.leftInstance = leftInstance;
        this.rightInstance = rightInstance;
    }

    @Override
    public boolean isWritable() {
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

    /**
     * This joins the shortened left id and then the right id, so swapping the two instances gives
     * a different name. For ids that shorten to a and b, the name is JobDiff_a_b.
     */
    public static String buildFileName(InstanceEx leftInstance, InstanceEx rightInstance) {
        return "JobDiff_" +
                InstanceUtil.shortenInstanceId(leftInstance.getId()) +
                "_" +
                InstanceUtil.shortenInstanceId(rightInstance.getId());
    }

    public ProjectInstance getLeftInstance() {
        return leftInstance;
    }

    public void setLeftInstance(ProjectInstance leftInstance) {
        this.leftInstance = leftInstance;
    }

    public ProjectInstance getRightInstance() {
        return rightInstance;
    }

    public void setRightInstance(ProjectInstance rightInstance) {
        this.rightInstance = rightInstance;
    }
}
