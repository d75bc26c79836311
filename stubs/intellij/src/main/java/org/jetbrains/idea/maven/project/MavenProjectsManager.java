// Stand-in for the Maven plug-in (IntelliJ 183 era) class org.jetbrains.idea.maven.project.MavenProjectsManager (absent from the Debian jars), with the members 025_studio calls.
package org.jetbrains.idea.maven.project;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * The Maven projects of a project: the Maven settings it builds with, and the Maven project of a
 * file (the pom.xml nearest above it).
 */
public class MavenProjectsManager {
    private static final Key<MavenProjectsManager> KEY = Key.create("maven.projects.manager");

    private final MavenGeneralSettings generalSettings = new MavenGeneralSettings();

    public static synchronized MavenProjectsManager getInstance(Project project) {
        MavenProjectsManager manager = project.getUserData(KEY);
        if (manager == null) {
            manager = new MavenProjectsManager();
            project.putUserData(KEY, manager);
        }
        return manager;
    }

    public MavenGeneralSettings getGeneralSettings() {
        return generalSettings;
    }

    /** The Maven project of the folder nearest above the file that holds a pom.xml, or null. */
    public MavenProject findContainingProject(VirtualFile file) {
        // Searches the disk for pom.xml; the plug-in looks only among the projects it has
        // imported.
        for (VirtualFile folder = file == null ? null : file.getParent(); folder != null; folder = folder.getParent()) {
            VirtualFile pom = folder.findChild("pom.xml");
            if (pom != null && !pom.isDirectory()) {
                return new MavenProject(pom);
            }
        }
        return null;
    }
}
