/*
 * Boots the plugin when the IDE application starts. initComponent first wires IDE-specific
 * implementations (statistics callback, icons, logger, browser, UI, persisted settings, version
 * checker) into shared singleton managers, then registers the module type and the account manager.
 * It then starts background threads. One locates or unzips the bundled console archive, marks its
 * bin files executable and records its path as the terminal default. Others refresh the debugger
 * flag and start a local HTTP server. The static helpers build a space-separated user-agent string
 * from the studio, OS, IDE and Java versions.
 */
package com.aliyun.odps.studio.intellij;

import com.aliyun.odps.studio.account.MyHttpServer;
import com.aliyun.odps.studio.account.controller.OdpsAccountManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.manager.UserStatisticManager;
import com.aliyun.odps.studio.component.util.DerbyDBUtil;
import com.aliyun.odps.studio.component.util.FileUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.UserStatistic;
import com.aliyun.odps.studio.integration.cef.StudioCefManager;
import com.aliyun.odps.studio.integration.terminal.TerminalConstants;
import com.aliyun.odps.studio.integration.terminal.TerminalUtils;
import com.aliyun.odps.studio.intellij.component.control.IntelliJBrowserWorker;
import com.aliyun.odps.studio.intellij.component.control.IntelliJStudioIconsProvider;
import com.aliyun.odps.studio.intellij.component.ui.IntelliJStudioUI;
import com.aliyun.odps.studio.intellij.ide.IntellijLogger;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.intellij.version.StudioVersionChecker;
import com.aliyun.odps.studio.intellij.script.OdpsModuleType;
import com.aliyun.odps.studio.intellij.settings.IntelliJPersistedSettings;
import com.aliyun.odps.studio.intellij.statistic.ModuleUsageTracker;
import com.aliyun.odps.studio.option.ManageSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.ex.ApplicationInfoEx;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.help.HelpManager;
import com.intellij.openapi.module.ModuleTypeManager;
import com.intellij.util.pico.DefaultPicoContainer;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.picocontainer.PicoContainer;

public class StudioMain implements ApplicationComponent {

    public static final String PLUGIN_ID = "OdpsStudio";
    /**
     * Resolved once at class load; VERSION falls back to UNKNOWN when no plugin descriptor is
     * registered under PLUGIN_ID.
     */
    private static final IdeaPluginDescriptor STUDIO_PLUGIN =
            PluginManager.getPlugin(PluginId.getId(PLUGIN_ID));
    public static final String VERSION = null != STUDIO_PLUGIN ?
            STUDIO_PLUGIN.getVersion() : "UNKNOWN";

    private static final String ODPS_CMD_PUBLIC_ZIP = "odpscmd_public.zip";
    /**
     * Strips the extension from the archive name, e.g. odpscmd_public.zip becomes odpscmd_public,
     * which names the extracted console directory.
     */
    private static final String ODPS_CMD_PUBLIC = ODPS_CMD_PUBLIC_ZIP.substring(0, ODPS_CMD_PUBLIC_ZIP.lastIndexOf("."));


    @Override
    public void initComponent() {
        // Statistics reporting gets the version and IDE descriptions through this callback.
        // Community is reported only when the idea.platform.prefix system property equals Idea;
        // any other value, or no value, counts as Ultimate.
        UserStatisticManager.getInstance().init(new UserStatistic() {
            @Override
            public String getVersion() {
                StringBuilder sb = new StringBuilder();
                ApplicationInfoEx infoEx = ApplicationInfoEx.getInstanceEx();
                // When no application info is available, the IDE part is left out and only the
                // studio version is reported.
                if (infoEx != null) {
                    String ultimateOrCommunity =
                            "Idea".equals(System.getProperty("idea.platform.prefix")) ? "Community" : "Ultimate";
                    sb.append("IntelliJ Version: ").append(ultimateOrCommunity);
                    sb.append(" (").append(infoEx.getFullVersion()).append(") , ");
                }
                sb.append("Studio Version:").append(StudioMain.VERSION);
                return sb.toString();
            }

            @Override
            public String getIdeaInfo() {
                ApplicationInfoEx infoEx = ApplicationInfoEx.getInstanceEx();
                String ultimateOrCommunity =
                        "Idea".equals(System.getProperty("idea.platform.prefix")) ? "Community" : "Ultimate";
                return infoEx.getFullApplicationName() + " " + ultimateOrCommunity;
            }
        });
        // The logger and the other managers are set before any background thread starts, because
        // setDefaultOdpscmd reports its warnings through getStudioLogger.
        StudioManager studioManager = StudioManager.getInstance();
        studioManager.setCurrentVersion(VERSION);
        studioManager.setIconProvider(new IntelliJStudioIconsProvider());
        studioManager.setStudioLogger(new IntellijLogger());
        StudioManager.getInstance().setBrowserWorker(new IntelliJBrowserWorker());
        StudioUIManager.getInstance().init(new IntelliJStudioUI());

        IntelliJPersistedSettings settings =
                ApplicationManager.getApplication().getComponent(IntelliJPersistedSettings.class);
        // Settings must be initialized before the debugger thread below calls getStudioSettings().
        StudioSettingsManager.getInstance().init(settings, new StudioVersionChecker());
        // initialize the usage tracker
        ApplicationManager.getApplication().getComponent(ModuleUsageTracker.class);
        ModuleTypeManager.getInstance().registerModuleType(OdpsModuleType.INSTANCE);
        OdpsAccountManager.getInstance().init();

        DerbyDBUtil.initOptionPath(PathManager.getOptionsPath());

        // Finding, and possibly unzipping, the console runs on its own thread, so its file I/O
        // does not hold up the rest of initComponent.
        new Thread(this::setDefaultOdpscmd).start();

        // The native files for CEF are kept under the IDE system directory; see
        // getDefaultNativePath.
        StudioCefManager.getInstance().start(getDefaultNativePath());

        // The debugger flag is looked up for the current VERSION and written into the general
        // settings asynchronously, so it may still be unset when initComponent returns.
        new Thread(() -> StudioSettingsManager.getInstance().getStudioSettings()
                .generalSettings.setDebugEnable(ManageSettings.getInstance().isEnableDebugger(VERSION))).start();

        new Thread(() -> MyHttpServer.start(), "startLocalHttpServer").start();

        // Runs last, after every other registration and thread start.
        replaceHelpManagerIfNecessary();
    }

    @Override
    public void disposeComponent() {
    }

    /**
     * For example, a system path of /home/u/system yields /home/u/system/studio_cef_native, using
     * the platform separator.
     */
    private String getDefaultNativePath() {
        String intellijSystemPath = PathManager.getSystemPath();
        return intellijSystemPath + File.separator + "studio_cef_native";
    }

    @NotNull
    @Override
    public String getComponentName() {
        return "MaxComputeStudioMain";
    }

    /**
     * Replaces the IDE's HelpManager with StudioHelpManagerImpl in the application pico container.
     * This happens only when the container is a DefaultPicoContainer, a help manager instance
     * exists, and that instance is not already the studio one. The old entry is unregistered first
     * so the same key can be registered again with the studio implementation class.
     */
    private void replaceHelpManagerIfNecessary() {
        PicoContainer picoContainer = ApplicationManager.getApplication().getPicoContainer();
        if (picoContainer instanceof DefaultPicoContainer) {
            DefaultPicoContainer defaultPicoContainer = (DefaultPicoContainer) picoContainer;
            Object helpManager = picoContainer.getComponentInstance(HelpManager.class.getName());
            if (helpManager != null && !(helpManager instanceof StudioHelpManagerImpl)) {
                defaultPicoContainer.unregisterComponent(HelpManager.class.getName());
                defaultPicoContainer.registerComponentImplementation(
                        HelpManager.class.getName(),
                        StudioHelpManagerImpl.class);
            }
        }
    }

    /**
     * Locates the bundled archive on the classpath. When it is loaded from a jar, nothing is
     * unzipped here; the directory is expected beside the plugin install path. Otherwise the
     * archive's sibling directory is used and is extracted only if it does not exist yet, so an
     * existing directory is reused as is. A missing archive, a missing directory or any exception
     * is logged as a warning and leaves the terminal defaults unset.
     */
    private void setDefaultOdpscmd() {
        try {
            URL url = this.getClass().getResource("/" + ODPS_CMD_PUBLIC_ZIP);
            if (null == url) {
                StudioManager.getInstance().getStudioLogger().warn(
                        StudioMain.class,
                        StudioBundle.msg("terminal.default.odpscmd.error.zipFile.notExist",
                                ODPS_CMD_PUBLIC_ZIP));
                return;
            }

            File destFileDir = null;
            if (url.getProtocol().equals("jar")) {
                IdeaPluginDescriptor pluginDescriptor = PluginManager.getPlugin(PluginId.getId(PLUGIN_ID));
                String pluginInstallPath = pluginDescriptor.getPath().getCanonicalPath();
                destFileDir = new File(pluginInstallPath, ODPS_CMD_PUBLIC);
            } else {
                File zipFile = new File(url.toURI());
                // URL resolution of ../ is relative to the archive's folder, e.g.
                // file:/x/classes/odpscmd_public.zip resolves to file:/x/odpscmd_public.
                URL destURL = new URL(url, "../" + ODPS_CMD_PUBLIC);
                destFileDir = new File(destURL.toURI());
                if (!destFileDir.exists()) {
                    FileUtil.unZipFile(zipFile, destFileDir);
                }
            }
            if (!destFileDir.exists()) {
                StudioManager.getInstance().getStudioLogger().warn(
                        StudioMain.class,
                        StudioBundle.msg("terminal.default.odpscmd.error.notExist",
                                destFileDir.getCanonicalPath()));
                return;
            }
            // Once assigned, this path stays set even if making the bin files executable or
            // initializing the defaults throws afterwards.
            TerminalConstants.bundledConsolePath = destFileDir.getCanonicalPath();
            this.setCmdExecutable(destFileDir);
            // default odpscmd set
            TerminalUtils.initDefaultOdpsCmdSetting(destFileDir.getCanonicalPath());
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().warn(
                    StudioMain.class,
                    StudioBundle.msg("terminal.default.odpscmd.exception", e.getMessage()),
                    e);
        }
    }

    /**
     * Makes every entry directly under rootDir/bin executable for all users (ownerOnly is false).
     * Subdirectories are not recursed into, and a missing bin directory is skipped.
     */
    private void setCmdExecutable(File rootDir) {
        File binDir = new File(rootDir, "bin");
        if (binDir.exists()) {
            Arrays.stream(binDir.listFiles()).forEach(binFile -> {
                binFile.setExecutable(true, false);
            });
        }
    }

    /**
     * Returns an empty string instead of propagating any RuntimeException raised while reading
     * application info.
     */
    public static String getIntelliJProductString() {
        try {
            ApplicationInfoEx info = ApplicationInfoEx.getInstanceEx();
            return info.getFullApplicationName() + "(" + info.getFullVersion() + ")";
        } catch (RuntimeException e) {
        }
        return "";
    }

    public static String getOperatingSystemString() {
        return System.getProperty("os.name") + "(" + System.getProperty("os.version") + ")";
    }

    public static String getJavaVersionString() {
        // Prefers java.runtime.version, then java.version, then the literal unknown.
        return "Java(" + System.getProperty("java.runtime.version", System.getProperty("java.version", "unknown")) + ")";
    }

    public static String getStudioVersionString() {
        return "Studio(" + VERSION + ")";
    }

    /**
     * Joins the parts with single spaces, e.g. Studio(1.0) Linux(5.4) IDE(2020.1) Java(11). If the
     * IntelliJ part is empty, two spaces appear in its place.
     */
    public static String getUserAgentString() {
        return String.join(" ", getStudioVersionString(), getOperatingSystemString(),
                getIntelliJProductString(), getJavaVersionString());
    }
}
