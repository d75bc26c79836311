// Stand-in for the jediterm class com.jediterm.terminal.ui.settings.DefaultTabbedSettingsProvider (the terminal library bundled with IntelliJ's terminal
// plug-in; no matching Maven Central or Debian package), with the members 025_studio calls.
package com.jediterm.terminal.ui.settings;

/**
 * The default look: a 14 point font.
 */
public class DefaultTabbedSettingsProvider implements TabbedSettingsProvider {
    @Override
    public float getTerminalFontSize() {
        return 14;
    }
}
