// Stand-in for the Maven plug-in (IntelliJ 183 era) class org.jetbrains.idea.maven.execution.MavenRunnerParameters (absent from the Debian jars), with the members 025_studio calls.
package org.jetbrains.idea.maven.execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What a Maven run builds: the folder of its pom, the goals and the profiles it enables.
 */
public class MavenRunnerParameters {
    private final String workingDirPath;
    private final List<String> goals;
    private final List<String> enabledProfiles;

    /**
     * isPomExecution is ignored here; the plug-in's class keeps it.
     */
    public MavenRunnerParameters(boolean isPomExecution, String workingDirPath, List<String> goals,
                                 Collection<String> explicitEnabledProfiles) {
        this.workingDirPath = workingDirPath;
        this.goals = new ArrayList<>(goals);
        this.enabledProfiles = new ArrayList<>(explicitEnabledProfiles);
    }

    public String getWorkingDirPath() {
        return workingDirPath;
    }

    public List<String> getGoals() {
        return goals;
    }

    public List<String> getProfiles() {
        return enabledProfiles;
    }
}
