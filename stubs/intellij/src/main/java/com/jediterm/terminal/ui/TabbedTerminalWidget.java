// Stand-in for the jediterm class com.jediterm.terminal.ui.TabbedTerminalWidget (the terminal library bundled with IntelliJ's terminal
// plug-in; no matching Maven Central or Debian package), with the members 025_studio calls.
package com.jediterm.terminal.ui;

import com.intellij.openapi.util.Pair;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.settings.TabbedSettingsProvider;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Terminal sessions as tabs, one terminal widget each, named after their connection.
 */
public class TabbedTerminalWidget extends JPanel implements TerminalWidget {
    protected final TabbedSettingsProvider settingsProvider;
    private final Predicate<Pair<TerminalWidget, String>> createNewSessionAction;
    private final JTabbedPane tabs = new JTabbedPane();
    private final List<TabListener> tabListeners = new ArrayList<>();

    public TabbedTerminalWidget(TabbedSettingsProvider settingsProvider,
                                Predicate<Pair<TerminalWidget, String>> createNewSessionAction) {
        super(new BorderLayout());
        this.settingsProvider = settingsProvider;
        this.createNewSessionAction = createNewSessionAction;
        add(tabs, BorderLayout.CENTER);
    }

    protected JediTermWidget createInnerTerminalWidget() {
        return new JediTermWidget(settingsProvider);
    }

    @Override
    public TerminalSession createTerminalSession(TtyConnector ttyConnector) {
        JediTermWidget terminal = createInnerTerminalWidget();
        terminal.createTerminalSession(ttyConnector);
        tabs.addTab(ttyConnector.getName(), terminal);
        tabs.setSelectedComponent(terminal);
        return terminal;
    }

    /**
     * Asks for a new session in the given directory (null for the default one).
     */
    public boolean openNewSession(String directory) {
        return createNewSessionAction.test(Pair.create(this, directory));
    }

    public JTabbedPane getTerminalTabs() {
        return tabs;
    }

    /** True once every session tab has been closed. */
    public boolean isNoActiveSessions() {
        return tabs.getTabCount() == 0;
    }

    @Override
    public TerminalSession getCurrentSession() {
        return (JediTermWidget) tabs.getSelectedComponent();
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    public void addTabListener(TabListener listener) {
        tabListeners.add(listener);
    }

    public void closeTab(JediTermWidget terminal) {
        tabs.remove(terminal);
        terminal.close();
        for (TabListener listener : new ArrayList<>(tabListeners)) {
            listener.tabClosed(terminal);
        }
    }

    public void dispose() {
        while (tabs.getTabCount() > 0) {
            closeTab((JediTermWidget) tabs.getComponentAt(0));
        }
    }

    public interface TabListener {
        void tabClosed(JediTermWidget terminal);
    }
}
