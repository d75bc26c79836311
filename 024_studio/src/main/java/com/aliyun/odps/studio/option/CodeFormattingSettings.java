/*
 * Holds a single formatting switch that the constructor, through resetToDefaults, turns on.
 */
package com.aliyun.odps.studio.option;

public class CodeFormattingSettings implements ISettings {
    public boolean enableCodeFormatting;

    public CodeFormattingSettings() {
        resetToDefaults();
    }

    @Override
    public void resetToDefaults() {
        this.enableCodeFormatting = true;
    }
}
