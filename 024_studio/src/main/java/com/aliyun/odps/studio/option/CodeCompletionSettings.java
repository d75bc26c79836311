/*
 * Holds two completion switches, both turned on by resetToDefaults, which the constructor calls,
 * so a new instance starts with completion enabled.
 */
package com.aliyun.odps.studio.option;

public class CodeCompletionSettings implements ISettings {
    public boolean enableCodeCompletion;
    public boolean spaceInvokeCodeCompletion;


    public CodeCompletionSettings() {
        resetToDefaults();
    }

    @Override
    public void resetToDefaults() {
        this.enableCodeCompletion = true;
        this.spaceInvokeCodeCompletion = true;
    }
}
