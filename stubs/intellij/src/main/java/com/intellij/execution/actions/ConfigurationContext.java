// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.actions.ConfigurationContext (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.actions;

import com.intellij.execution.Location;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

/**
 * Where a run is asked for: the element at the caret or the selected node.
 */
public class ConfigurationContext {
    private final Location<PsiElement> location;

    public ConfigurationContext(PsiElement element) {
        location = element == null ? null : new Location<>(element);
    }

    public Location getLocation() {
        return location;
    }

    public Project getProject() {
        return location == null ? null : location.getProject();
    }

    public Module getModule() {
        return location == null ? null : location.getModule();
    }
}
