// Stand-in for the Maven plug-in (IntelliJ 183 era) class org.jetbrains.idea.maven.execution.MavenRunnerSettings (absent from the Debian jars), with the members 025_studio calls.
package org.jetbrains.idea.maven.execution;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How Maven runs: the properties it is given (-Dname=value) and whether it skips the tests.
 */
public class MavenRunnerSettings implements Cloneable {
    private Map<String, String> mavenProperties = new LinkedHashMap<>();
    private boolean skipTests;

    public Map<String, String> getMavenProperties() {
        return mavenProperties;
    }

    public void setMavenProperties(Map<String, String> mavenProperties) {
        this.mavenProperties = mavenProperties;
    }

    public boolean isSkipTests() {
        return skipTests;
    }

    public void setSkipTests(boolean skipTests) {
        this.skipTests = skipTests;
    }

    @Override
    public MavenRunnerSettings clone() {
        try {
            MavenRunnerSettings clone = (MavenRunnerSettings) super.clone();
            clone.mavenProperties = new LinkedHashMap<>(mavenProperties);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
