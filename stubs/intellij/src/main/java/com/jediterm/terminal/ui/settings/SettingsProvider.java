// Stand-in for the jediterm class com.jediterm.terminal.ui.settings.SettingsProvider (the terminal library bundled with IntelliJ's terminal
// plug-in; no matching Maven Central or Debian package), with the members 025_studio calls.
package com.jediterm.terminal.ui.settings;

/**
 * The look of a terminal.
 */
public interface SettingsProvider {
    float getTerminalFontSize();
}
