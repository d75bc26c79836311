// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.module.ModuleType (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.module;

import com.intellij.ide.util.projectWizard.ModuleBuilder;

import javax.swing.Icon;

/**
 * A kind of module, with the builder that creates modules of it.
 */
public abstract class ModuleType<T extends ModuleBuilder> {
    private final String id;

    protected ModuleType(String id) {
        this.id = id;
    }

    public final String getId() {
        return id;
    }

    public abstract T createModuleBuilder();

    public abstract String getName();

    public abstract String getDescription();

    public Icon getBigIcon() {
        return null;
    }

    public Icon getIcon() {
        return getNodeIcon(false);
    }

    public abstract Icon getNodeIcon(boolean isOpened);

    @Override
    public String toString() {
        return getName();
    }
}
