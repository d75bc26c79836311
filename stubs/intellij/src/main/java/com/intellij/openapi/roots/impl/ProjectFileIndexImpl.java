// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.roots.impl.ProjectFileIndexImpl (absent from the Debian jars):
// the project's index of its files.
package com.intellij.openapi.roots.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.impl.ModuleImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The files of a project opened over a folder: its content is the folder, the content root of its one module (the
 * project has no source roots or libraries of its own), and iterating it walks the folder's files.
 */
public class ProjectFileIndexImpl implements ProjectFileIndex {
    private final Project project;
    private final Module module;

    public ProjectFileIndexImpl(Project project) {
        this.project = project;
        this.module = new ModuleImpl(project);
    }

    @Override
    public Module getModuleForFile(VirtualFile file) {
        return isInContent(file) ? module : null;
    }

    @Override
    public Module getModuleForFile(VirtualFile file, boolean honorExclusion) {
        return getModuleForFile(file);
    }

    @Override
    public List<OrderEntry> getOrderEntriesForFile(VirtualFile file) {
        return Collections.emptyList();
    }

    @Override
    public VirtualFile getClassRootForFile(VirtualFile file) {
        return null;
    }

    @Override
    public VirtualFile getSourceRootForFile(VirtualFile file) {
        return null;
    }

    @Override
    public VirtualFile getContentRootForFile(VirtualFile file) {
        return isInContent(file) ? project.getBaseDir() : null;
    }

    @Override
    public VirtualFile getContentRootForFile(VirtualFile file, boolean honorExclusion) {
        return getContentRootForFile(file);
    }

    @Override
    public String getPackageNameByDirectory(VirtualFile dir) {
        return null;
    }

    @Override
    public boolean isLibraryClassFile(VirtualFile file) {
        return false;
    }

    @Override
    public boolean isInSource(VirtualFile file) {
        return false;
    }

    @Override
    public boolean isInLibraryClasses(VirtualFile file) {
        return false;
    }

    @Override
    public boolean isInLibrary(VirtualFile file) {
        return false;
    }

    @Override
    public boolean isInLibrarySource(VirtualFile file) {
        return false;
    }

    /**
     * Always false in this stub, unlike IntelliJ, which reports files matching the ignored names
     * and patterns of the file type settings as ignored.
     */
    @Override
    public boolean isIgnored(VirtualFile file) {
        return false;
    }

    @Override
    public boolean isExcluded(VirtualFile file) {
        return false;
    }

    @Override
    public boolean isUnderIgnored(VirtualFile file) {
        return false;
    }

    @Override
    public boolean iterateContent(ContentIterator processor) {
        return iterateContent(processor, null);
    }

    @Override
    public boolean iterateContent(ContentIterator processor, VirtualFileFilter filter) {
        VirtualFile base = project.getBaseDir();
        return base == null || iterateContentUnderDirectory(base, processor, filter);
    }

    @Override
    public boolean iterateContentUnderDirectory(VirtualFile dir, ContentIterator processor) {
        return iterateContentUnderDirectory(dir, processor, null);
    }

    @Override
    public boolean iterateContentUnderDirectory(VirtualFile dir, ContentIterator processor, VirtualFileFilter filter) {
        // This walks every file under dir, with no check that dir is in the project's content and
        // no skipping of ignored or excluded files, which IntelliJ's index leaves out.
        return VfsUtilCore.iterateChildrenRecursively(dir, filter, processor);
    }

    @Override
    public boolean isInContent(VirtualFile file) {
        VirtualFile base = project.getBaseDir();
        return base != null && VfsUtilCore.isAncestor(base, file, false);
    }

    @Override
    public boolean isContentSourceFile(VirtualFile file) {
        return false;
    }

    @Override
    public boolean isInSourceContent(VirtualFile file) {
        return false;
    }

    @Override
    public boolean isInTestSourceContent(VirtualFile file) {
        return false;
    }

    @Override
    public boolean isUnderSourceRootOfType(VirtualFile file, Set<? extends JpsModuleSourceRootType<?>> rootTypes) {
        return false;
    }
}
