/*
 * Declares a single lookup that yields the NodeType for a virtual file within a given project.
 */
package com.aliyun.odps.studio.intellij.integration.base;

import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileTypeHandler {

    NodeType getNodeType(Project project, VirtualFile virtualFile);
}
