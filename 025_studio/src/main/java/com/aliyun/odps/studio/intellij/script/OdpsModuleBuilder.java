/*
 * Builds a new module from the project wizard. It adds a content root with a "scripts" folder
 * marked as source and a "target" folder marked as excluded, and records both paths as module
 * options. The remaining overrides give the wizard its name, description, icons, builder ID, sort
 * weight and parent group.
 */
package com.aliyun.odps.studio.intellij.script;

import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.intellij.ide.util.projectWizard.ModuleBuilder;
import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import javax.swing.Icon;

public class OdpsModuleBuilder extends ModuleBuilder {

    @Override
    public void setupRootModel(ModifiableRootModel modifiableRootModel)
            throws ConfigurationException {
        // Without a content entry there is nowhere to register folders, so no folders are created
        // and no options are set.
        final ContentEntry contentEntry = doAddContentEntry(modifiableRootModel);
        if (contentEntry == null) {
            return;
        }

        File scriptsDir = new File(getContentEntryPath(), "scripts");
        // Converts to forward-slash form so the path can be used for virtual file system lookup
        // and stored as an option in the same form on every OS.
        final String scripts = FileUtil.toSystemIndependentName(scriptsDir.getPath());
        // mkdir returns true only when it creates the folder itself, so an existing "scripts"
        // folder is not registered as a source folder, although the option below is still set.
        if (scriptsDir.mkdir()) {
            final VirtualFile sourcePath = LocalFileSystem.getInstance()
                    .refreshAndFindFileByPath(scripts);
            if (sourcePath != null) {
                contentEntry.addSourceFolder(sourcePath, false);
            }
        }
        // The option key is the enum constant's name plus "Path", for example "SourcePath" with a
        // value such as "/work/proj/scripts".
        modifiableRootModel.getModule().setOption(OdpsSourceRootType.Source.name() + "Path", scripts);

        File targetDir = new File(getContentEntryPath(), "target");
        final String target = FileUtil.toSystemIndependentName(targetDir.getPath());
        // The same rule applies as for scripts: the folder is excluded only when it was newly
        // created, but the "TargetPath" option is always set.
        if (targetDir.mkdir()) {
            final VirtualFile contentPath = LocalFileSystem.getInstance()
                    .refreshAndFindFileByPath(target);
            if (contentPath != null) {
                contentEntry.addExcludeFolder(contentPath);
            }
        }
        modifiableRootModel.getModule().setOption(OdpsSourceRootType.Target.name() + "Path", target);
    }

    @Override
    public ModuleType getModuleType() {
        return OdpsModuleType.INSTANCE;
    }

    @Override
    public String getName() {
        return IntelliJStudioBundle.get("projectWizard.projectCategory.name");
    }

    @Override
    public String getPresentableName() {
        return IntelliJStudioBundle.get("projectWizard.projectCategory.name");
    }

    @Override
    public String getDescription() {
        return IntelliJStudioBundle.get("projectWizard.projectCategory.desc");
    }

    @Override
    public Icon getBigIcon() {
        return Icons.ODPS32;
    }

    @Override
    public Icon getNodeIcon() {
        return Icons.ODPS16;
    }

    @Override
    public String getBuilderId() {
        return "ODPS_MODULE";
    }

    @Override
    public int getWeight() {
        // Returns -1 as the builder's weight in the wizard's ordering.
        return -1;
    }

    @Override
    public String getParentGroup() {
        return "OdpsModuleGroup";
    }
}
