/*
 * Adapts a SettingsUI panel into an IDE settings page. The constructor wraps the panel in an
 * anonymous SettingsEditor that the base SettingsEditorConfigurable drives. createEditor builds
 * the panel and fills it from the constructor's settings, resetEditorFrom refills it, and
 * applyEditorTo writes panel values back. The id and displayName fields serve the searchable-page
 * contract.
 */
package com.aliyun.odps.studio.intellij.settings;

import com.aliyun.odps.studio.component.exception.ConfigException;
import com.aliyun.odps.studio.option.StudioSettings;
import com.aliyun.odps.studio.option.ui.SettingsUI;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.SettingsEditorConfigurable;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioConfigurable<UI extends SettingsUI> extends SettingsEditorConfigurable<StudioSettings>
        implements SearchableConfigurable {

    private final String id;
    private final String displayName;

    public StudioConfigurable(final UI ui, @NotNull StudioSettings settings, String id, String displayName) {
        super(new SettingsEditor<StudioSettings>() {

            @Override
            protected void resetEditorFrom(StudioSettings studioSettings) {
                ui.resetPanelFrom(studioSettings);
            }

            @Override
            protected void applyEditorTo(StudioSettings studioSettings) throws ConfigurationException {
                try {
                    ui.applyPanelTo(studioSettings);
                } catch (ConfigException e) {
                    // The ConfigException is rethrown as the IDE's ConfigurationException with the
                    // same message, so a bad value is shown in the settings dialog instead of
                    // escaping as an unrelated exception.
                    throw new ConfigurationException(e.getMessage());
                }
            }

            @NotNull
            @Override
            protected JComponent createEditor() {
                JComponent component = ui.createUI();
                // Filling the panel right after creation keeps it from appearing blank before the
                // first reset.
                ui.resetPanelFrom(settings);
                return component;
            }
        }, settings);
        this.id = id;
        this.displayName = displayName;
    }

    @Nullable
    @Override
    public Runnable enableSearch(String option) {
        // No search action is provided for a typed option.
        return null;
    }

    @Nullable
    @Override
    public String getHelpTopic() {
        // The page declares no help topic.
        return null;
    }

    @NotNull
    @Override
    public String getId() {
        return id;
    }

    @Nls
    @Override
    public String getDisplayName() {
        return displayName;
    }
}
