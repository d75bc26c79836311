// Stand-in for the jediterm class com.jediterm.terminal.ui.settings.TabbedSettingsProvider (the terminal library bundled with IntelliJ's terminal
// plug-in; no matching Maven Central or Debian package), with the members 025_studio calls.
package com.jediterm.terminal.ui.settings;

/**
 * The look of a terminal with tabs.
 */
public interface TabbedSettingsProvider extends SettingsProvider {
}
