// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.util.projectWizard.WizardContext (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.project.Project;

/**
 * What a new-module wizard works in: the project (null for a new project) and its folder.
 */
public class WizardContext {
    private final Project project;
    private String projectFileDirectory;

    public WizardContext(Project project) {
        this.project = project;
        this.projectFileDirectory = project == null ? null : project.getBasePath();
    }

    public Project getProject() {
        return project;
    }

    public String getProjectFileDirectory() {
        return projectFileDirectory;
    }

    public void setProjectFileDirectory(String directory) {
        projectFileDirectory = directory;
    }
}
