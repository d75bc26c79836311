// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.BrowserUtil (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.URL;

/**
 * Opens pages in the system browser and files in their system application.
 */
public class BrowserUtil {
    /**
     * A failure throws here, while IntelliJ reports it and does not throw.
     */
    public static void browse(String url) {
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot open " + url, e);
        }
    }

    public static void browse(URL url) {
        browse(url.toExternalForm());
    }

    public static void open(String path) {
        try {
            Desktop.getDesktop().open(new File(path));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot open " + path, e);
        }
    }
}
