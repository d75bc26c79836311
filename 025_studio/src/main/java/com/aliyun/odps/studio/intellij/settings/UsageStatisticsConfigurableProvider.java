/*
 * Supplies the usage statistics settings page. Each createConfigurable call wraps a new
 * UsageStatisticsSettingsUI in a StudioConfigurable bound to the StudioSettings instance currently
 * held by StudioSettingsManager.
 */
package com.aliyun.odps.studio.intellij.settings;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.option.ui.UsageStatisticsSettingsUI;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;

import org.jetbrains.annotations.Nullable;

public class UsageStatisticsConfigurableProvider extends ConfigurableProvider {

    public static final String ID = "usageStatistics";
    /**
     * Title text is resolved from the message bundle once, when the class is loaded.
     */
    private static final String DISPLAY_NAME = StudioBundle.msg("settings.page.studioUsageStatistics.displayName");

    @Nullable
    @Override
    public Configurable createConfigurable() {
        return new StudioConfigurable<>(new UsageStatisticsSettingsUI(), StudioSettingsManager.getInstance().getStudioSettings(),
                ID, DISPLAY_NAME);
    }
}
