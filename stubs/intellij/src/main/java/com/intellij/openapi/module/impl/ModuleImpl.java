// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.module.impl.ModuleImpl (absent from the Debian
// jars): the module of a project opened over a folder.
package com.intellij.openapi.module.impl;

import com.intellij.mock.MockComponentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one module of a project opened over a folder, named after it: its content root is the folder, and it has no
 * source roots, libraries or dependencies of its own, so each of its scopes is the project's files.
 */
public class ModuleImpl extends MockComponentManager implements Module {
    private final Project project;
    private final Map<String, String> options = new ConcurrentHashMap<>();

    public ModuleImpl(Project project) {
        super(project.getPicoContainer(), project);
        this.project = project;
    }

    @Override
    public VirtualFile getModuleFile() {
        return null;
    }

    @Override
    public String getModuleFilePath() {
        return new File(project.getBasePath(), getName() + ".iml").getPath();
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public String getName() {
        return project.getName();
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public void setOption(String key, String value) {
        options.put(key, value);
    }

    @Override
    public void clearOption(String key) {
        options.remove(key);
    }

    @Override
    public String getOptionValue(String key) {
        return options.get(key);
    }

    @Override
    public GlobalSearchScope getModuleScope() {
        return GlobalSearchScope.projectScope(project);
    }

    @Override
    public GlobalSearchScope getModuleScope(boolean includeTests) {
        return getModuleScope();
    }

    @Override
    public GlobalSearchScope getModuleWithLibrariesScope() {
        return getModuleScope();
    }

    @Override
    public GlobalSearchScope getModuleWithDependenciesScope() {
        return getModuleScope();
    }

    @Override
    public GlobalSearchScope getModuleContentScope() {
        return getModuleScope();
    }

    @Override
    public GlobalSearchScope getModuleContentWithDependenciesScope() {
        return getModuleScope();
    }

    @Override
    public GlobalSearchScope getModuleWithDependenciesAndLibrariesScope(boolean includeTests) {
        return getModuleScope();
    }

    @Override
    public GlobalSearchScope getModuleWithDependentsScope() {
        return getModuleScope();
    }

    @Override
    public GlobalSearchScope getModuleTestsWithDependentsScope() {
        return GlobalSearchScope.EMPTY_SCOPE;
    }

    @Override
    public GlobalSearchScope getModuleRuntimeScope(boolean includeTests) {
        return getModuleScope();
    }
}
