// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.roots.impl.ProjectRootManagerImpl (absent from
// the Debian jars): the roots of a project opened over a folder.
package com.intellij.openapi.roots.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.OrderEnumerator;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The roots of a project opened over a folder: the folder is its one content root (that of its module), with no
 * source roots, and its SDK is the one set.
 */
public class ProjectRootManagerImpl extends ProjectRootManager {
    private final Project project;
    private Sdk sdk;
    private String sdkName;

    public ProjectRootManagerImpl(Project project) {
        this.project = project;
    }

    @Override
    public ProjectFileIndex getFileIndex() {
        return ProjectFileIndex.getInstance(project);
    }

    @Override
    public OrderEnumerator orderEntries() {
        // Throws here. The IntelliJ class returns an enumerator over the modules' order entries.
        throw new UnsupportedOperationException("the host's projects have no order entries");
    }

    @Override
    public OrderEnumerator orderEntries(Collection<? extends Module> modules) {
        return orderEntries();
    }

    @Override
    public VirtualFile[] getContentRootsFromAllModules() {
        return getContentRoots();
    }

    @Override
    public List<String> getContentRootUrls() {
        return Collections.singletonList(project.getBaseDir().getUrl());
    }

    @Override
    public VirtualFile[] getContentRoots() {
        return new VirtualFile[]{project.getBaseDir()};
    }

    @Override
    public VirtualFile[] getContentSourceRoots() {
        return VirtualFile.EMPTY_ARRAY;
    }

    @Override
    public List<VirtualFile> getModuleSourceRoots(Set<? extends JpsModuleSourceRootType<?>> rootTypes) {
        return Collections.emptyList();
    }

    @Override
    public Sdk getProjectSdk() {
        return sdk;
    }

    @Override
    public String getProjectSdkName() {
        return sdk != null ? sdk.getName() : sdkName;
    }

    @Override
    public void setProjectSdk(Sdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void setProjectSdkName(String name) {
        this.sdkName = name;
    }
}
