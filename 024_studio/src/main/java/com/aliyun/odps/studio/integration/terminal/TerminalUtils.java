package com.aliyun.odps.studio.integration.terminal;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.option.SdkSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The command-line console the studio runs scripts and terminals with: a folder holding
 * bin/odpscmd (bin/odpscmd.bat on Windows), either the bundled one or one the user installed.
 */
public class TerminalUtils {
    /**
     * A number with at least one dot and any non-blank tail, such as "0.45.2" or "1.2-beta"; a
     * bare "12" doesn't match.
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+\\S*");

    private static boolean isWindows() {
        // A missing os.name counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    private static File executable(String location) {
        return new File(new File(location, "bin"), isWindows() ? "odpscmd.bat" : "odpscmd");
    }

    /**
     * Shows the bundled console's folder by its name.
     */
    public static String toBundledName(String location) {
        // Null and every other location pass through unchanged.
        if (location != null && location.equals(TerminalConstants.bundledConsolePath)) {
            return TerminalConstants.BUNDLED_CONSOLE_NAME;
        }
        return location;
    }

    /**
     * The reverse of toBundledName: the bundled console's name gives its folder.
     */
    public static String toBundledConsolePath(String text) {
        if (TerminalConstants.BUNDLED_CONSOLE_NAME.equals(text)) {
            return TerminalConstants.bundledConsolePath;
        }
        return text;
    }

    public static boolean validateOdpsConsoleLocation(String location) {
        return StringUtil.isNotBlank(location) && executable(location).isFile();
    }

    /**
     * The version the console prints for --version, or null when the folder holds no console or
     * it prints no version.
     */
    public static String detectCltVersion(String location) {
        if (!validateOdpsConsoleLocation(location)) {
            return null;
        }
        try {
            Process process = new ProcessBuilder(executable(location).getPath(), "--version")
                .redirectErrorStream(true).start();
            String version = null;
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // The whole output is read even after a match, so the process is never left
                // blocked on a full pipe before waitFor.
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = VERSION.matcher(line);
                    // The first match wins; later lines are only drained.
                    if (version == null && matcher.find()) {
                        version = matcher.group();
                    }
                }
            }
            // The output has ended already, so this mostly waits for exit; after 10 s the process
            // is left running and the version still returned.
            process.waitFor(10, TimeUnit.SECONDS);
            return version;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes the given console the default one when none is set yet.
     */
    public static void initDefaultOdpsCmdSetting(String location) {
        SdkSettings sdkSettings = StudioSettingsManager.getInstance().getStudioSettings().sdkSettings;
        // Only a call made while no default exists adds one; later locations are not added.
        if (!sdkSettings.getDefaultSdkInfoOfType(SdkSettings.SdkInfo.SdkType.ODPS_CMD).isPresent()) {
            SdkSettings.SdkInfo sdkInfo = new SdkSettings.SdkInfo();
            sdkInfo.sdkType = SdkSettings.SdkInfo.SdkType.ODPS_CMD;
            sdkInfo.isDefault = true;
            sdkInfo.installedLocation = location;
            // Starts the console to read its version, so this call waits on that process.
            sdkInfo.version = detectCltVersion(location);
            sdkSettings.allSdks.add(sdkInfo);
        }
    }

    private static String defaultLocation() {
        SdkSettings sdkSettings = StudioSettingsManager.getInstance().getStudioSettings().sdkSettings;
        return sdkSettings.getDefaultSdkInfoOfType(SdkSettings.SdkInfo.SdkType.ODPS_CMD)
            .map(sdkInfo -> sdkInfo.installedLocation).orElse(TerminalConstants.bundledConsolePath);
    }

    /**
     * The command that starts the default console on a project's connection settings file.
     */
    public static List<String> getCommand(File propFile) {
        List<String> command = new ArrayList<>();
        command.add(executable(defaultLocation()).getPath());
        command.add("--config=" + propFile.getAbsolutePath());
        return command;
    }

    public static String getWorkingDir() {
        return new File(defaultLocation(), "bin").getPath();
    }
}
