// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.components.PathMacroManager (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.components;

import org.jdom.Attribute;
import org.jdom.Element;

import com.intellij.openapi.project.Project;

/**
 * Expands the path macros of stored settings: $PROJECT_DIR$ and $USER_HOME$.
 */
public class PathMacroManager {
    private final Project project;

    private PathMacroManager(Project project) {
        this.project = project;
    }

    public static PathMacroManager getInstance(Project project) {
        return new PathMacroManager(project);
    }

    /**
     * Only these two macros expand; the platform also expands others, such as user-defined path
     * variables.
     */
    public String expandPath(String text) {
        if (text == null) {
            return null;
        }
        String result = text.replace("$USER_HOME$", System.getProperty("user.home"));
        return project.getBasePath() == null ? result : result.replace("$PROJECT_DIR$", project.getBasePath());
    }

    /** Expands the macros in the element's attribute values and texts, and in its children's. */
    public void expandPaths(Element element) {
        for (Attribute attribute : element.getAttributes()) {
            attribute.setValue(expandPath(attribute.getValue()));
        }
        if (!element.getText().isEmpty()) {
            element.setText(expandPath(element.getText()));
        }
        for (Element child : element.getChildren()) {
            expandPaths(child);
        }
    }
}
