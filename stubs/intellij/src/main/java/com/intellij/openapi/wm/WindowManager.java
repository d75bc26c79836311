// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.wm.WindowManager (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.awt.GraphicsEnvironment;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JFrame;

/**
 * The IDE's windows: one frame per project (none in a headless JVM).
 */
public class WindowManager {
    private static final WindowManager INSTANCE = new WindowManager();

    private final Map<Project, JFrame> frames = new WeakHashMap<>();

    public static WindowManager getInstance() {
        return INSTANCE;
    }

    public synchronized JFrame getFrame(Project project) {
        if (project == null || GraphicsEnvironment.isHeadless()) {
            return null;
        }
        // Makes a new blank frame; the IDE returns the project's own window.
        return frames.computeIfAbsent(project, p -> new JFrame(p.getName()));
    }
}
