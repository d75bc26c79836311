package com.aliyun.odps.studio.util;

import java.io.File;

/**
 * The operating system the studio runs on, and the native library path of the embedded browser.
 */
public class SystemUtils {
    /**
     * Read once at class load. A missing property gives "", which leaves both flags false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static final boolean isMac = OS_NAME.startsWith("mac");
    public static final boolean isWindows = OS_NAME.startsWith("windows");

    /**
     * The embedded browser ships natives for 64-bit macOS and Windows only.
     */
    public static boolean isCefSupported() {
        // A substring test, so amd64, x86_64 and aarch64 all pass.
        return (isMac || isWindows) && System.getProperty("os.arch", "").contains("64");
    }

    /**
     * Adds a folder to java.library.path for the libraries loaded after this call.
     */
    public static void injectLibraryPath(String path) {
        String current = System.getProperty("java.library.path", "");
        // Appended with the platform separator, so earlier entries come first. An empty path gets
        // no leading separator.
        System.setProperty("java.library.path", current.isEmpty() ? path : current + File.pathSeparator + path);
    }
}
