// Stand-in for the Maven plug-in (IntelliJ 183 era) class org.jetbrains.idea.maven.utils.MavenUtil (absent from the Debian jars), with the members 025_studio calls.
package org.jetbrains.idea.maven.utils;

import com.intellij.openapi.util.text.StringUtil;

import java.io.File;
import java.io.IOException;

/**
 * Finds the Maven installation to build with.
 */
public class MavenUtil {
    /**
     * The Maven home given, else the one of M2_HOME or MAVEN_HOME, else the one whose mvn is on the
     * PATH; null when none of them holds bin/mvn.
     */
    public static File resolveMavenHomeDirectory(String overrideMavenHome) {
        if (!StringUtil.isEmptyOrSpaces(overrideMavenHome)) {
            return isValidMavenHome(new File(overrideMavenHome)) ? new File(overrideMavenHome) : null;
        }
        for (String variable : new String[]{"M2_HOME", "MAVEN_HOME"}) {
            String home = System.getenv(variable);
            if (!StringUtil.isEmptyOrSpaces(home) && isValidMavenHome(new File(home))) {
                return new File(home);
            }
        }
        String path = System.getenv("PATH");
        for (String folder : StringUtil.split(path == null ? "" : path, File.pathSeparator)) {
            File mvn = new File(folder, "mvn");
            if (mvn.isFile()) {
                try {
                    File home = mvn.toPath().toRealPath().toFile().getParentFile().getParentFile();
                    if (isValidMavenHome(home)) {
                        return home;
                    }
                } catch (IOException ignored) {
                    // a broken link: look further
                }
            }
        }
        return null;
    }

    private static boolean isValidMavenHome(File home) {
        return new File(home, "bin" + File.separator + "mvn").isFile();
    }
}
