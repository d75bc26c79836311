// Stand-in for the Maven plug-in (IntelliJ 183 era) class org.jetbrains.idea.maven.execution.MavenRunner (absent from the Debian jars), with the members 025_studio calls.
package org.jetbrains.idea.maven.execution;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

/**
 * The Maven runner of a project, holding the project's runner settings.
 */
public class MavenRunner {
    private static final Key<MavenRunner> KEY = Key.create("maven.runner");

    private final MavenRunnerSettings settings = new MavenRunnerSettings();

    /**
     * Settings here live only in memory; the plug-in's runner saves them with the project.
     */
    public static synchronized MavenRunner getInstance(Project project) {
        MavenRunner runner = project.getUserData(KEY);
        if (runner == null) {
            runner = new MavenRunner();
            project.putUserData(KEY, runner);
        }
        return runner;
    }

    public MavenRunnerSettings getSettings() {
        return settings;
    }
}
