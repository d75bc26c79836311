// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.Location (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

/**
 * A place in the code a run starts from: a PSI element of a project.
 */
public class Location<E extends PsiElement> {
    private final E element;

    public Location(E element) {
        this.element = element;
    }

    public E getPsiElement() {
        return element;
    }

    public Project getProject() {
        return element.getProject();
    }

    public Module getModule() {
        return ModuleUtilCore.findModuleForPsiElement(element);
    }
}
