// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.util.projectWizard.ModuleBuilder (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.util.io.FileUtil;

import javax.swing.Icon;
import java.io.File;

/**
 * Sets up a new module's content root and source folders.
 */
public abstract class ModuleBuilder {
    private String contentEntryPath;
    private String name;

    public abstract ModuleType getModuleType();

    public abstract void setupRootModel(ModifiableRootModel modifiableRootModel) throws ConfigurationException;

    public String getContentEntryPath() {
        return contentEntryPath;
    }

    public void setContentEntryPath(String path) {
        contentEntryPath = path;
    }

    /**
     * Adds the content entry path, created if missing, as the module's content root.
     */
    protected ContentEntry doAddContentEntry(ModifiableRootModel modifiableRootModel) {
        if (contentEntryPath == null) {
            return null;
        }
        new File(contentEntryPath).mkdirs();
        // Unlike IntelliJ, which refreshes the virtual file system and returns null when the
        // folder is not found, this stub adds the root by URL.
        return modifiableRootModel.addContentEntry("file://" + FileUtil.toSystemIndependentName(contentEntryPath));
    }

    /** The page of the builder's own options in the wizard; none by default. */
    public ModuleWizardStep getCustomOptionsStep(WizardContext context, com.intellij.openapi.Disposable parentDisposable) {
        return null;
    }

    /** The wizard pages after the first; none by default. */
    public ModuleWizardStep[] createWizardSteps(WizardContext wizardContext,
                                                com.intellij.openapi.roots.ui.configuration.ModulesProvider modulesProvider) {
        return new ModuleWizardStep[0];
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPresentableName() {
        return getModuleType().getName();
    }

    public String getDescription() {
        return getModuleType().getDescription();
    }

    public Icon getBigIcon() {
        return getModuleType().getBigIcon();
    }

    public Icon getNodeIcon() {
        return getModuleType().getNodeIcon(false);
    }

    public String getBuilderId() {
        return getModuleType().getId();
    }

    public int getWeight() {
        return 0;
    }

    public String getParentGroup() {
        return null;
    }
}
