// Stand-in for the Maven plug-in (IntelliJ 183 era) class org.jetbrains.idea.maven.project.MavenGeneralSettings (absent from the Debian jars), with the members 025_studio calls.
package org.jetbrains.idea.maven.project;

/**
 * The Maven a project builds with: its home folder (empty: the one found on this machine).
 */
public class MavenGeneralSettings {
    private String mavenHome = "";

    public String getMavenHome() {
        return mavenHome;
    }

    public void setMavenHome(String mavenHome) {
        this.mavenHome = mavenHome;
    }
}
