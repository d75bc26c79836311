/*
 * A single switch for syntax coloring, turned on by the constructor and by every reset.
 */
package com.aliyun.odps.studio.option;

public class SyntaxColorSettings implements ISettings {
    public boolean enableSyntaxColoring;

    public SyntaxColorSettings() {
        resetToDefaults();
    }

    @Override
    public void resetToDefaults() {
        enableSyntaxColoring = true;
    }
}
