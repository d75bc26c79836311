// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.ui.UISettings (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.ui;

/**
 * The appearance settings of the IDE.
 */
public class UISettings {
    private static final UISettings INSTANCE = new UISettings();

    public boolean OVERRIDE_NONIDEA_LAF_FONTS = false;
    public String FONT_FACE = "Dialog";
    public int FONT_SIZE = 12;

    public static UISettings getInstance() {
        return INSTANCE;
    }
}
