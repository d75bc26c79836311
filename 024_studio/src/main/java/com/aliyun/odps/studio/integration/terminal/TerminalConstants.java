package com.aliyun.odps.studio.integration.terminal;

/**
 * Where the console bundled with the plug-in was unpacked; set at start-up.
 */
public class TerminalConstants {
    public static final String BUNDLED_CONSOLE_NAME = "<Bundled>";

    /**
     * Null until start-up sets it; toBundledName then matches no location.
     */
    public static String bundledConsolePath;
}
