/*
 * Gathers every settings group as a public field and passes resetToDefaults and migrateOldValues
 * on to each group that implements ISettings. The constructor finds those groups by reflection
 * over the public fields. A new group therefore takes part only if it is a public field whose type
 * implements ISettings. usageStatisticsSettings is left out because its class does not implement
 * the interface.
 */
package com.aliyun.odps.studio.option;

import com.aliyun.odps.studio.option.ui.WebviewSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StudioSettings implements ISettings {
    public GeneralSettings generalSettings = new GeneralSettings();
    public AccountSettings accountSettings = new AccountSettings();
    public SdkSettings sdkSettings = new SdkSettings();
    public UpdaterSettings updaterSettings = new UpdaterSettings();
    public SyntaxColorSettings syntaxColorSettings = new SyntaxColorSettings();
    public CodeCompletionSettings codeCompletionSettings = new CodeCompletionSettings();
    public CodeFormattingSettings codeFormattingSettings = new CodeFormattingSettings();
    public ScriptSubmitSettings scriptSubmitSettings = new ScriptSubmitSettings();
    public CompilerSettings compilerSettings = new CompilerSettings();
    public StudioInternalSettings studioInternalSettings = new StudioInternalSettings();
    public UsageStatisticsSettings usageStatisticsSettings = new UsageStatisticsSettings();
    public WebviewSettings webviewSettings = new WebviewSettings();
    public JobExplorerSettings jobExplorerSettings = new JobExplorerSettings();
    public WebEngineSettings webEngineSettings= new WebEngineSettings();
    public ManagedMessageSettings managedMessageSettings = new ManagedMessageSettings();

    /**
     * The groups found by reflection, kept in the order getFields returns them; Java does not
     * define that order, so reset and migration must not depend on the sequence of groups.
     */
    private List<ISettings> _allSettings = new ArrayList<>();

    public StudioSettings() {
        // Field initializers have already run, so f.get(this) returns the group objects built
        // above rather than null.
        Arrays.stream(StudioSettings.class.getFields())
                .filter(f -> ISettings.class.isAssignableFrom(f.getType()))
                .forEach(f -> {
                    try {
                        _allSettings.add((ISettings) f.get(this));
                    } catch (IllegalAccessException e) {
                        // A field that cannot be read is reported on the console and left out of
                        // the list, so reset and migration never reach it.
                        e.printStackTrace();
                    }
                });

        // Resets every collected group once more after each group's own constructor has run.
        resetToDefaults();
    }

    @Override
    public void resetToDefaults() {
        if (_allSettings != null) {
            _allSettings.forEach(ISettings::resetToDefaults);
        }
    }

    @Override
    public void migrateOldValues() {
        if (_allSettings != null) {
            _allSettings.forEach(ISettings::migrateOldValues);
        }
    }
}
