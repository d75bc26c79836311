package com.aliyun.odps.studio.intellij;

import com.sun.jna.Library;
import com.sun.jna.Native;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Gives the plug-in's tests an X display before any of them touches AWT (a listener of the test run, see the
 * pom): with no DISPLAY set it starts Xvfb on a free display and points DISPLAY at it, so tool windows, editors
 * and dialogs show as in the IDE; without Xvfb the tests run headless. The test JVM connects at once, and Xvfb
 * ends when that connection does (when the JVM exits).
 */
public class VirtualDisplay extends RunListener {
    /**
     * The JVM cannot change its own environment, and the native X11 toolkit reads DISPLAY from the
     * C library's environment, so the variable is set there through libc.
     */
    interface LibC extends Library {
        int setenv(String name, String value, int overwrite);
    }

    @Override
    public void testRunStarted(Description description) throws Exception {
        // the JDK's X11 toolkit (absent from a headless JDK) and Xvfb
        if (System.getenv("DISPLAY") != null || !new File(System.getProperty("java.home"), "lib/libawt_xawt.so").exists()
                || !onPath("Xvfb")) {
            return;
        }
        // -displayfd 1 makes Xvfb choose a free display and print its number on stdout. -terminate
        // ends Xvfb once its last client disconnects.
        Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp", "-terminate",
                "-screen", "0", "1280x1024x24")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until Xvfb prints the number. Null means Xvfb exited without printing one.
        String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
        if (display == null) {
            return;
        }
        Native.load("c", LibC.class).setenv("DISPLAY", ":" + display.trim(), 1);
        // Must come before the first GraphicsEnvironment call, because that call fixes
        // headlessness for the whole JVM.
        System.setProperty("java.awt.headless", "false");
        // Opening the connection now makes this JVM Xvfb's client. Under -terminate, Xvfb then
        // ends when the JVM does.
        GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    }

    private static boolean onPath(String program) {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(dir, program).canExecute()) {
                return true;
            }
        }
        return false;
    }
}
