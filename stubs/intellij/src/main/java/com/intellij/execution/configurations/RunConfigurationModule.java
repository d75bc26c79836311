// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.RunConfigurationModule (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

/**
 * The module a run configuration runs in (null for none).
 */
public class RunConfigurationModule {
    private final Project project;
    private Module module;

    public RunConfigurationModule(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public String getModuleName() {
        return module == null ? "" : module.getName();
    }
}
