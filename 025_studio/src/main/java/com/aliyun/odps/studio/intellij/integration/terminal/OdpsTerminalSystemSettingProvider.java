package com.aliyun.odps.studio.intellij.integration.terminal;

import com.intellij.util.ui.UIUtil;
import com.jediterm.terminal.ui.settings.DefaultTabbedSettingsProvider;

/**
 * Terminal settings that follow the IDE: the font size of the IDE's labels.
 */
public class OdpsTerminalSystemSettingProvider extends DefaultTabbedSettingsProvider {
    @Override
    public float getTerminalFontSize() {
        // Read on each call, so the terminal takes the label font's current size, fractions
        // included.
        return UIUtil.getLabelFont().getSize2D();
    }
}
