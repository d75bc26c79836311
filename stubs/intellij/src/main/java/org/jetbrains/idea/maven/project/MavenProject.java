// Stand-in for the Maven plug-in (IntelliJ 183 era) class org.jetbrains.idea.maven.project.MavenProject (absent from the Debian jars), with the members 025_studio calls.
package org.jetbrains.idea.maven.project;

import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.vfs.VirtualFile;
import org.jdom.Element;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Maven project as its pom.xml describes it, with Maven's defaults for what the pom leaves out
 * (build folder target, final name artifactId-version, packaging jar, sources src/main/java).
 * ${...} references to the project's coordinates, its folder and its properties are replaced.
 */
public class MavenProject {
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)}");

    private final File directory;
    private final Element pom;
    private final Map<String, String> values = new HashMap<>();

    /**
     * Reads the pom at once, without parent poms or profiles; the plug-in fills its project from
     * the Maven import, with inheritance applied.
     */
    public MavenProject(VirtualFile pomFile) {
        directory = new File(pomFile.getPath()).getParentFile();
        try {
            pom = JDOMUtil.load(new File(pomFile.getPath()));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + pomFile.getPath(), e);
        }
        Element properties = child(pom, "properties");
        if (properties != null) {
            for (Element property : properties.getChildren()) {
                values.put(property.getName(), property.getTextTrim());
            }
        }
        Element parent = child(pom, "parent");
        values.put("project.groupId", text(pom, "groupId", parent == null ? null : text(parent, "groupId", null)));
        values.put("project.artifactId", text(pom, "artifactId", null));
        values.put("project.version", text(pom, "version", parent == null ? null : text(parent, "version", null)));
        values.put("project.basedir", directory.getPath());
        values.put("basedir", directory.getPath());
        values.put("project.build.directory", getBuildDirectory());
    }

    public String getBuildDirectory() {
        return path(text(child(pom, "build"), "directory", "target"));
    }

    public String getFinalName() {
        return text(child(pom, "build"), "finalName", "${project.artifactId}-${project.version}");
    }

    public String getPackaging() {
        return text(pom, "packaging", "jar");
    }

    public List<String> getSources() {
        return Collections.singletonList(path(text(child(pom, "build"), "sourceDirectory", "src/main/java")));
    }

    private String path(String path) {
        File file = new File(path);
        return (file.isAbsolute() ? file : new File(directory, path)).getPath();
    }

    /** The text of the element's child, references replaced, or the default when there is none. */
    private String text(Element element, String name, String defaultText) {
        Element child = element == null ? null : child(element, name);
        String text = child == null || child.getTextTrim().isEmpty() ? defaultText : child.getTextTrim();
        if (text == null) {
            return null;
        }
        Matcher matcher = REFERENCE.matcher(text);
        StringBuffer replaced = new StringBuffer();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            matcher.appendReplacement(replaced, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(replaced).toString();
    }

    private static Element child(Element element, String name) {
        return element.getChild(name, element.getNamespace());
    }
}
