/*
 * Supplies the accounts page of the settings dialog. Each createConfigurable call wraps a new
 * AccountSettingsUI in a StudioConfigurable that is bound to the StudioSettings object currently
 * held by StudioSettingsManager.
 */
package com.aliyun.odps.studio.intellij.settings;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.option.ui.AccountSettingsUI;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;

import org.jetbrains.annotations.Nullable;

public class AccountConfigurableProvider extends ConfigurableProvider {

    public static final String ID = "studioAccounts";
    /**
     * Resolved once, when the class is loaded, from the message bundle.
     */
    private static final String DISPLAY_NAME = StudioBundle.msg("settings.page.studioAccounts.displayName");

    @Nullable
    @Override
    public Configurable createConfigurable() {
        return new StudioConfigurable<>(new AccountSettingsUI(), StudioSettingsManager.getInstance().getStudioSettings(),
                ID, DISPLAY_NAME);
    }
}
