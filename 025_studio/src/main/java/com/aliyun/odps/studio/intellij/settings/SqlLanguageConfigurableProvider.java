/*
 * Supplies the SQL language settings page by wrapping a new SqlLanguageSettingsUI in a
 * StudioConfigurable over the shared StudioSettings.
 */
package com.aliyun.odps.studio.intellij.settings;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.option.ui.SqlLanguageSettingsUI;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;

import org.jetbrains.annotations.Nullable;

public class SqlLanguageConfigurableProvider extends ConfigurableProvider {

    /**
     * Unlike most sibling providers, the id is private here, so other code cannot refer to this
     * page by constant.
     */
    private static final String ID = "studioOdpsQL";
    private static final String DISPLAY_NAME = StudioBundle.msg("settings.page.studioOdpsQL.displayName");

    @Nullable
    @Override
    public Configurable createConfigurable() {
        return new StudioConfigurable<>(new SqlLanguageSettingsUI(), StudioSettingsManager.getInstance().getStudioSettings(),
                ID, DISPLAY_NAME);
    }
}
