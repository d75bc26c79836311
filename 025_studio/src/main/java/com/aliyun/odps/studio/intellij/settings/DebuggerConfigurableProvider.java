/*
 * Supplies the IDE settings page for debugger options, pairing a debugger options form with the
 * studio settings that StudioSettingsManager returns, under this page's id and localized title.
 */
package com.aliyun.odps.studio.intellij.settings;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.option.ui.DebuggerSettingsUI;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;

import org.jetbrains.annotations.Nullable;

public class DebuggerConfigurableProvider extends ConfigurableProvider {
    private static final String ID = "studioDebugger";
    private static final String DISPLAY_NAME =
            StudioBundle.msg("settings.page.studioDebugger.displayName");

    @Nullable
    @Override
    public Configurable createConfigurable() {
        // A fresh DebuggerSettingsUI is built on each call, while the settings object comes from
        // the manager, so every page edits that one model.
        return new StudioConfigurable<>(
                new DebuggerSettingsUI(),
                StudioSettingsManager.getInstance().getStudioSettings(),
                ID,
                DISPLAY_NAME);
    }
}
