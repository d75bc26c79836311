/*
 * Supplies the IDE settings page for project connection options, pairing a project options form
 * with the studio settings that StudioSettingsManager returns, under this page's id and localized
 * title.
 */
package com.aliyun.odps.studio.intellij.settings;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.option.ui.OdpsProjectSettingsUI;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;

import org.jetbrains.annotations.Nullable;

public class OdpsProjectsConfigurableProvider extends ConfigurableProvider {
    private static final String ID = "studioOdpsProjects";
    private static final String DISPLAY_NAME =
            StudioBundle.msg("settings.page.studioOdpsProjects.displayName");

    @Nullable
    @Override
    public Configurable createConfigurable() {
        // Each call builds a new OdpsProjectSettingsUI, but the settings object is whatever the
        // manager returns, the same source the debugger page uses.
        return new StudioConfigurable<>(
                new OdpsProjectSettingsUI(),
                StudioSettingsManager.getInstance().getStudioSettings(),
                ID,
                DISPLAY_NAME);
    }
}
