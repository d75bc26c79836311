/*
 * Extends JediTerm's tabbed widget so that each new tab's inner widget is an OdpsTermWidget built
 * with the shared settings and this widget. The constructor registers the widget with Disposer
 * under parent, so disposing the parent also disposes it. The Guava predicate for new sessions is
 * handed to the superclass through a method reference. convertActions is a static helper that maps
 * each TerminalAction's key strokes into a Swing component's input and action maps.
 */
package com.aliyun.odps.studio.intellij.integration.terminal;

import com.google.common.base.Predicate;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.TabbedTerminalWidget;
import com.jediterm.terminal.ui.TerminalAction;
import com.jediterm.terminal.ui.TerminalWidget;
import com.jediterm.terminal.ui.settings.DefaultTabbedSettingsProvider;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * The tabbed terminal of a project: each tab is an OdpsTermWidget, and the widget is disposed
 * with its parent.
 */
public class OdpsTabbedTerminalWidget extends TabbedTerminalWidget implements Disposable {

    private final Project project;

    private final DefaultTabbedSettingsProvider settings;

    public OdpsTabbedTerminalWidget(Project project, DefaultTabbedSettingsProvider settingsProvider,
                                    Predicate<Pair<TerminalWidget, String>> createNewSessionAction,
                                    Disposable parent) {
        // The method reference adapts the Guava predicate to the callback type the superclass
        // constructor takes.
        super(settingsProvider, createNewSessionAction::apply);
        this.project = project;
        // Kept so createInnerTerminalWidget can hand the same settings to every tab.
        this.settings = settingsProvider;
        // From here on the widget is disposed together with its parent.
        Disposer.register(parent, this);
    }

    public Project getProject() {
        return project;
    }

    @Override
    protected JediTermWidget createInnerTerminalWidget() {
        return new OdpsTermWidget(settings, this);
    }

    /**
     * Binds each terminal action to its key strokes on the component, while it has the focus.
     */
    public static void convertActions(JComponent component, List<TerminalAction> actions) {
        for (TerminalAction action : actions) {
            for (KeyStroke keyStroke : action.getKeyStrokes()) {
                // With WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, a key stroke works while the focus is
                // anywhere inside the component. The action's name links the input map entry to
                // the action map entry, so a later action with the same name replaces an earlier
                // one.
                component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, action.getName());
            }
            component.getActionMap().put(action.getName(), new AbstractAction(action.getName()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The terminal action runs with a null key event.
                    action.perform(null);
                }
            });
        }
    }

    @Override
    public void dispose() {
        super.dispose();
    }
}
