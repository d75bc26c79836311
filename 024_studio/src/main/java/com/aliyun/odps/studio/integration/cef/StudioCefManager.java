/*
 * Holds one process-wide manager that picks a platform-specific native CEF backend and, on a
 * background thread, makes sure its native package is present and loaded. start reads the saved
 * web engine settings. With no engine chosen, it either downloads the package or initializes one
 * already on disk, then records the path and manifest version and switches the settings to
 * WEBVIEW. With CHROME it only initializes the saved path. A successful init sets a flag that
 * isCefReady combines with two atomic flags set from outside: the native-path-update flag and, on
 * macOS only, the web-view-started flag.
 */
package com.aliyun.odps.studio.integration.cef;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.integration.cef.natived.DummyNativeCef;
import com.aliyun.odps.studio.integration.cef.natived.MacNativeCefImpl;
import com.aliyun.odps.studio.integration.cef.natived.NativeCef;
import com.aliyun.odps.studio.integration.cef.natived.NativeCefUtil;
import com.aliyun.odps.studio.integration.cef.natived.Win64NativeCefImpl;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.option.WebEngineSettings;
import com.aliyun.odps.studio.util.SystemUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class StudioCefManager {

    /**
     * Built eagerly, so the platform backend is chosen once, when the class loads.
     */
    private static final StudioCefManager INSTANCE = new StudioCefManager();
    private NativeCef nativeCef;
    private AtomicBoolean isNativePathUpdate = new AtomicBoolean(false);
    private AtomicBoolean isWebViewStarted = new AtomicBoolean(false);

    private boolean isInitCefEnv = false;

    public static StudioCefManager getInstance() {
        return INSTANCE;
    }

    /**
     * macOS is checked before Windows. Any other platform gets the dummy backend, whose initEnv
     * always throws, so init there fails and is only logged.
     */
    private StudioCefManager() {
        if (SystemUtils.isMac) {
            this.nativeCef = new MacNativeCefImpl();
        } else if (SystemUtils.isWindows) {
            this.nativeCef = new Win64NativeCefImpl();
        } else {
            this.nativeCef = new DummyNativeCef();
        }
    }

    /**
     * Returns at once because all work runs on a new thread, so callers must poll isCefReady
     * instead of expecting a ready environment on return. The thread does nothing when SystemUtils
     * reports CEF unsupported.
     */
    public void start(String defaultNativePath) {
        new Thread(() -> {
            if (!SystemUtils.isCefSupported()) {
                return;
            }
            WebEngineSettings webEngineSettings = StudioSettingsManager.getInstance().getStudioSettings().webEngineSettings;
            switch (webEngineSettings.engineType) {
                case EMPTY:
                    // On a first launch with no valid package, prepareNative downloads into
                    // defaultNativePath and then applies the same settings update as the else
                    // branch.
                    if (!isNativePathExist(defaultNativePath)) {
                        prepareNative(defaultNativePath);
                    } else {
                        if (initEnvironment(defaultNativePath)) {
                            webEngineSettings.engineType = WebEngineSettings.EngineType.WEBVIEW;
                            webEngineSettings.nativePath = defaultNativePath;
                            webEngineSettings.version = getInstance().getVersion(defaultNativePath);
                        }
                    }
                    break;
                // WEBVIEW triggers no initialization here, so isInitCefEnv keeps whatever value it
                // has.
                case WEBVIEW:
                    break;
                case CHROME:
                    // The result is ignored: on failure the error is only logged and isInitCefEnv
                    // stays unchanged.
                    initEnvironment(webEngineSettings.nativePath);
                    break;
            }
        }).start();
    }

    /**
     * Turns any backend exception into false plus an error log. isInitCefEnv is set only after
     * initEnv returns normally, and this method never resets it.
     */
    private boolean initEnvironment(String nativePath) {
        try {
            nativeCef.initEnv(nativePath);
            isInitCefEnv = true;
            return true;
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().error(StudioCefManager.class, "init cef environment failed", e);
            return false;
        }
    }

    /**
     * Download, unzip and init errors are all caught and logged, so the settings change only when
     * every step succeeded.
     */
    private void prepareNative(String nativePath) {
        try {
            NativeCefUtil.downloadNative(nativePath);
            StudioManager.getInstance().getStudioLogger().info(StudioCefManager.class, String.format("download and unzip native to path:[%s] success", nativePath));
            if (initEnvironment(nativePath)) {
                WebEngineSettings webEngineSettings = StudioSettingsManager.getInstance().getStudioSettings().webEngineSettings;
                webEngineSettings.engineType = WebEngineSettings.EngineType.WEBVIEW;
                webEngineSettings.nativePath = nativePath;
                webEngineSettings.version = getInstance().getVersion(nativePath);
            }
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().error(StudioCefManager.class, "prepare native cef package failed", e);
        }
    }

    public String[] getCefArgs() {
        return this.nativeCef.getCefArgs();
    }

    public boolean isNativePathExist(String nativePath) {
        return nativeCef.isNativePathValid(nativePath);
    }

    public String getVersion(String nativePath) {
        return nativeCef.getVersion(nativePath);
    }

    /**
     * On macOS, readiness also needs the web view not to have started. Elsewhere only a successful
     * init and no pending path update count.
     */
    public boolean isCefReady() {
        if (SystemUtils.isMac) {
            return isInitCefEnv && !isNativePathUpdate.get() && !isWebViewStarted.get();
        } else {
            return isInitCefEnv && !isNativePathUpdate.get();
        }
    }

    public void setNativePathUpdate(boolean update) {
        this.isNativePathUpdate.getAndSet(update);
    }

    public void setWebViewStarted(boolean isWebViewStarted) {
        this.isWebViewStarted.getAndSet(isWebViewStarted);
    }

}
