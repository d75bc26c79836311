/*
 * Supplies the code completion settings page. Each call builds a new StudioConfigurable that binds
 * a CodeCompletionSettingsUI to the shared studio settings, under a fixed ID and a localized
 * display name.
 */
package com.aliyun.odps.studio.intellij.compiler.codecompletion;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.settings.StudioConfigurable;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.option.ui.CodeCompletionSettingsUI;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class CodeCompletionConfigurableProvider extends ConfigurableProvider {
	@NonNls public static final String ID = "studioCodeCompletion";
	/**
	 * Looked up from the message bundle once, when the class is initialized, and reused for every
	 * page created afterwards.
	 */
	private static final String DISPLAY_NAME =
			StudioBundle.msg("settings.page.studioCodeCompletion.displayName");

	@Nullable
	@Override
	public Configurable createConfigurable() {
		return new StudioConfigurable<>(new CodeCompletionSettingsUI(),
				StudioSettingsManager.getInstance().getStudioSettings(), ID, DISPLAY_NAME);
	}
}
