/*
 * Holds general studio preferences: cache and working directories, feature switches, table preview
 * size, Python path, and recently used Logview and diff locations. The constructor calls
 * resetToDefaults, which points the directories at subfolders of a hidden .odps.studio folder in
 * the user's home. Several feature gates all read the single enableInternalFeatures flag.
 */
package com.aliyun.odps.studio.option;

import com.aliyun.odps.compiler.function.udf.odps.python.PyProcess;

import java.io.File;
import java.util.LinkedList;

public class GeneralSettings implements ISettings {
    /**
     * Default paths are computed once from the user.home system property, e.g. a home of /home/u
     * with / as separator gives /home/u/.odps.studio/meta for the meta cache.
     */
    private static final class Defaults {
        private static final String USER_HOME_DIR = System.getProperty("user.home");
        private static final String CONFIG_DIR = USER_HOME_DIR + File.separator + ".odps.studio";

        static final String META_ROOT_DIR = CONFIG_DIR + File.separator + "meta";
        static final String STAT_DIR = CONFIG_DIR + File.separator + "stat";
        static final String JOB_KEPT_DIR = CONFIG_DIR + File.separator + "job";
        static final String USER_DIR = CONFIG_DIR + File.separator + "user";
    }

    public String metaCacheRoot;
    public boolean enableMetaCache;
    public String jobPathDirector;
    public String pythonPath;
    public String userDir;

    public boolean enableInternalFeatures;
    public String statDir; // directory for caching statistic data
    private boolean debugEnable;
    public int tablePreviewRows;
    public boolean enableSaveJobInstance;

    /**
     * Recently opened Logview files
     */
    public LinkedList<String> recentlyOpenedLogviewFile;
    /**
     * store file url or path, used for diff
     */
    public String diffLeftUrlOrPath;
    public String diffRightUrlOrPath;

    public String macAddress; //keep mac address

    /** Turns off the studio's messages above script editors (StudioEditorNotificationProvider). */
    public boolean disableStudioNotification;

    public GeneralSettings() {
        resetToDefaults();
    }

    public boolean isEnableInternalFeatures() {
        return enableInternalFeatures;
    }

    public void setEnableInternalFeatures(boolean val) {
        enableInternalFeatures = val;
    }

    /**
     * This gate and the three others like it all return isInternal(), so turning
     * enableInternalFeatures off disables them together.
     */
    public boolean isFuxiIpAddressEnabled() {
        return isInternal();
    }

    public boolean isSyncD2Enabled() {
        return isInternal();
    }

    public boolean isImportD2NodeEnabled() {
        return isInternal();
    }

    public void setDebugEnable(boolean isEnable) {
        debugEnable = isEnable;
    }

    public boolean isDebuggerEnabled() {
        return debugEnable;
    }

    public boolean isK3LinkEnabled() {
        return isInternal();
    }

    public boolean isInternal() {
        return enableInternalFeatures;
    }

    /**
     * Always true; no field controls it.
     */
    public boolean isUseStatisticEnabled() {
        return true;
    }

    public String getPythonPath() {
        return pythonPath;
    }

    /**
     * Besides storing the path, passes it to PyProcess; resetToDefaults assigns the field directly
     * and does not make that call.
     */
    public void setPythonPath(String path) {
        pythonPath = path;
        PyProcess.setPythonPath(path);
    }

    /**
     * Leaves debugEnable, macAddress and disableStudioNotification untouched, and replaces the
     * recent Logview list with a new empty one.
     */
    @Override
    public void resetToDefaults() {
        this.metaCacheRoot = Defaults.META_ROOT_DIR;
        this.enableMetaCache = true;
        this.statDir = Defaults.STAT_DIR;
        this.enableInternalFeatures = true;
        this.tablePreviewRows = 200;
        this.enableSaveJobInstance = false;
        this.jobPathDirector = Defaults.JOB_KEPT_DIR;
        this.userDir = Defaults.USER_DIR;
        this.pythonPath = "";
        this.recentlyOpenedLogviewFile = new LinkedList<>();
        this.diffLeftUrlOrPath = null;
        this.diffRightUrlOrPath = null;
    }
}
