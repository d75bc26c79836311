/*
 * Supplies the main studio settings page. Each call builds a GeneralSettingsUI over the manager's
 * shared StudioSettings, identified as "studioMain".
 */
package com.aliyun.odps.studio.intellij.settings;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.option.ui.GeneralSettingsUI;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;

import org.jetbrains.annotations.Nullable;

public class GeneralConfigurableProvider extends ConfigurableProvider {

    public static final String ID = "studioMain";
    /**
     * The localized page title is looked up once, at class load time.
     */
    private static final String DISPLAY_NAME = StudioBundle.msg("settings.page.studioMain.displayName");

    @Nullable
    @Override
    public Configurable createConfigurable() {
        return new StudioConfigurable<>(new GeneralSettingsUI(), StudioSettingsManager.getInstance().getStudioSettings(),
                ID, DISPLAY_NAME);
    }
}
