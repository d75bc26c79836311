/*
 * Supplies the job settings page. Each call wraps a new JobSettingsUI in a StudioConfigurable
 * bound to the manager's current StudioSettings, under the id "studioJob".
 */
package com.aliyun.odps.studio.intellij.settings;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.option.ui.JobSettingsUI;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;

import org.jetbrains.annotations.Nullable;

public class JobConfigurableProvider extends ConfigurableProvider {

    public static final String ID = "studioJob";
    /**
     * Unlike the sibling providers, this title constant is public; it is read from the bundle at
     * class load.
     */
    public static final String DISPLAY_NAME = StudioBundle.msg("settings.page.studioJob.displayName");

    @Nullable
    @Override
    public Configurable createConfigurable() {
        return new StudioConfigurable<>(new JobSettingsUI(), StudioSettingsManager.getInstance().getStudioSettings(),
                ID, DISPLAY_NAME);
    }
}
