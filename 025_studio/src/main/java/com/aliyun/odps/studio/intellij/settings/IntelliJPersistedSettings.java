/*
 * Connects the IDE's persistent-state mechanism to StudioSettingsManager. The IDE calls getState
 * to serialize the manager's current StudioSettings into studioSettings.xml under the application
 * config directory. It calls loadState to hand deserialized settings to the manager, which then
 * migrates old values. loadFromPersistence and saveToPersistence route the same two paths through
 * StudioSettingsManager.PersistenceHelper.
 */
package com.aliyun.odps.studio.intellij.settings;

import com.aliyun.odps.studio.option.StudioSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
        name = "StudioSettings",
        storages = @Storage(file = "$APP_CONFIG$/studioSettings.xml")
)
public class IntelliJPersistedSettings
        implements ApplicationComponent, PersistentStateComponent<StudioSettings>, StudioSettingsManager.PersistenceHelper {

    private static final Logger LOG = Logger.getInstance(IntelliJPersistedSettings.class);

    /**
     * Both lifecycle hooks are empty, because all state handling happens through the
     * PersistentStateComponent callbacks.
     */
    @Override
    public void initComponent() {
    }

    @Override
    public void disposeComponent() {
    }

    @NotNull
    @Override
    public String getComponentName() {
        return "StudioSettings";
    }

    @Nullable
    @Override
    public StudioSettings getState() {
        LOG.debug("saving settings to persistence.");
        // Whatever object the manager holds at save time is written, so edits applied on the
        // settings pages are what get persisted.
        return StudioSettingsManager.getInstance().getStudioSettings();
    }

    @Override
    public void loadState(StudioSettings studioSettings) {
        LOG.debug("loading settings from persistence.");
        StudioSettingsManager settingsManager = StudioSettingsManager.getInstance();
        settingsManager.setStudioSettings(studioSettings);
        // Migration runs after setStudioSettings, so it acts on the freshly loaded object rather
        // than the previous one.
        settingsManager.migrateOldValues();
    }

    @Override
    public void loadFromPersistence(StudioSettings settings) {
        loadState(settings);
    }

    @Override
    public StudioSettings saveToPersistence() {
        return getState();
    }
}
