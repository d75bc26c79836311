/*
 * Supplies the SDK settings page. Each createConfigurable call builds a fresh SdkSettingsUI bound
 * to the StudioSettings held by StudioSettingsManager.
 */
package com.aliyun.odps.studio.intellij.settings;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.option.ui.SdkSettingsUI;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;

import org.jetbrains.annotations.Nullable;

public class SdkConfigurableProvider extends ConfigurableProvider {

    public static final String ID = "studioSdk";
    /**
     * Localized title, fetched once from StudioBundle when the class loads.
     */
    private static final String DISPLAY_NAME = StudioBundle.msg("settings.page.studioSdk.displayName");

    @Nullable
    @Override
    public Configurable createConfigurable() {
        return new StudioConfigurable<>(new SdkSettingsUI(), StudioSettingsManager.getInstance().getStudioSettings(),
                ID, DISPLAY_NAME);
    }
}
