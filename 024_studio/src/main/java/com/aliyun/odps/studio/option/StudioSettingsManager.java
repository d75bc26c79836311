/*
 * Process-wide holder of the current StudioSettings, with persistence and version checks handed to
 * two helper interfaces supplied through init. Until init runs, loading, saving, checking and
 * updating do nothing, and saveSettingsToPersistence returns null. loadSettingsFromPersistence
 * fills the held object in place, while setStudioSettings swaps in a new one. Code that kept a
 * reference to the old object or one of its groups keeps seeing the old values.
 */
package com.aliyun.odps.studio.option;

import com.aliyun.odps.studio.component.control.AsyncFinishListener;

public class StudioSettingsManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private final static StudioSettingsManager INSTANCE = new StudioSettingsManager();
    public static StudioSettingsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Built with defaults at startup, so getStudioSettings returns a usable object even before
     * init or a load.
     */
    private StudioSettings _studioSettings = new StudioSettings();
    private PersistenceHelper _persistenceHelper;
    private VersionCheckHelper _versionCheckHelper;

    private StudioSettingsManager() {
    }

    public StudioSettings getStudioSettings() {
        return _studioSettings;
    }

    public void checkLatestVersion(final AsyncFinishListener<String> listener) {
        if (_versionCheckHelper != null) {
            _versionCheckHelper.checkLatestVersion(listener);
        }
    }

    public void updateToLatestVersion() {
        if (_versionCheckHelper != null) {
            _versionCheckHelper.updateToLatestVersion();
        }
    }

    public VersionCheckHelper getVersionChecker() {
        return  _versionCheckHelper;
    }

    public void init(final PersistenceHelper persistenceHelper, final VersionCheckHelper versionCheckerHelper) {
        _persistenceHelper = persistenceHelper;
        _versionCheckHelper = versionCheckerHelper;
    }

    public void setStudioSettings(StudioSettings studioSettings) {
        this._studioSettings = studioSettings;
    }

    public void migrateOldValues() {
        _studioSettings.migrateOldValues();
    }

    public void loadSettingsFromPersistence() {
        if (_persistenceHelper != null) {
            _persistenceHelper.loadFromPersistence(_studioSettings);
        }
    }

    public StudioSettings saveSettingsToPersistence() {
        if (_persistenceHelper != null) {
            return _persistenceHelper.saveToPersistence();
        }
        // Reached only when init has not supplied a persistence helper.
        return null;
    }

    public interface PersistenceHelper {
        void loadFromPersistence(final StudioSettings studioSettings);
        /**
         * Returns a settings object; the manager hands it to the caller and does not store it as
         * the current settings.
         */
        StudioSettings saveToPersistence();
    }

    public interface VersionCheckHelper {
        void checkLatestVersion(final AsyncFinishListener<String> listener);
        void updateToLatestVersion();
    }
}
