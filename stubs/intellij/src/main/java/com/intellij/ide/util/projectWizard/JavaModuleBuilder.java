// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.util.projectWizard.JavaModuleBuilder (Java plug-in, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.util.projectWizard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.intellij.openapi.module.JavaModuleType;
import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;

/**
 * Builds a Java module: its content folder, the source folders (path, package prefix) and the
 * module libraries (jar or folder, with an optional source path) added to it.
 */
public class JavaModuleBuilder extends ModuleBuilder {
    private final List<Pair<String, String>> sourcePaths = new ArrayList<>();
    private final List<Pair<String, String>> moduleLibraries = new ArrayList<>();

    @Override
    public ModuleType getModuleType() {
        return JavaModuleType.getModuleType();
    }

    public void addSourcePath(Pair<String, String> sourcePathInfo) {
        sourcePaths.add(sourcePathInfo);
    }

    public void addModuleLibrary(String moduleLibraryPath, String sourcePath) {
        moduleLibraries.add(Pair.create(moduleLibraryPath, sourcePath));
    }

    @Override
    public void setupRootModel(ModifiableRootModel rootModel) throws ConfigurationException {
        rootModel.inheritSdk();
        ContentEntry contentEntry = doAddContentEntry(rootModel);
        if (contentEntry != null) {
            // Only paths given to addSourcePath become source folders, so none are added when
            // there are none; the platform's builder falls back to a src folder under the content
            // root.
            for (Pair<String, String> sourcePath : sourcePaths) {
                new File(sourcePath.first).mkdirs();
                contentEntry.addSourceFolder(VfsUtilCore.pathToUrl(FileUtil.toSystemIndependentName(sourcePath.first)), false)
                        .setPackagePrefix(sourcePath.second);
            }
        }
        for (Pair<String, String> library : moduleLibraries) {
            Library.ModifiableModel model = rootModel.getModuleLibraryTable().createLibrary().getModifiableModel();
            model.addRoot(urlOf(library.first), OrderRootType.CLASSES);
            if (library.second != null) {
                model.addRoot(urlOf(library.second), OrderRootType.SOURCES);
            }
            model.commit();
        }
    }

    private static String urlOf(String path) {
        String independent = FileUtil.toSystemIndependentName(path);
        return path.endsWith(".jar") ? "jar://" + independent + "!/" : VfsUtilCore.pathToUrl(independent);
    }
}
