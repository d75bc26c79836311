/*
 * JediTerm terminal widget adapted to the IDE. It uses the platform scroll bar and a platform
 * search field for find, and is tied to a parent Disposable so its lifetime follows that parent.
 */
package com.aliyun.odps.studio.intellij.integration.terminal;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.SearchTextField;
import com.intellij.ui.components.JBScrollBar;
import com.jediterm.terminal.SubstringFinder;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.settings.DefaultTabbedSettingsProvider;

import java.awt.event.ItemListener;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.event.DocumentListener;

/**
 * Odps terminal widget implementation
 */
public class OdpsTermWidget extends JediTermWidget implements Disposable {
    public OdpsTermWidget(DefaultTabbedSettingsProvider settingsProvider, Disposable parent) {
        // The widget's actions are handed to OdpsTabbedTerminalWidget.convertActions. Registering
        // with parent means the Disposer calls dispose when the parent is disposed.
        super(settingsProvider);
        setName("terminal");
        OdpsTabbedTerminalWidget.convertActions(this, getActions());
        Disposer.register(parent, this);
    }

    protected JScrollBar createScrollBar() {
        return new JBScrollBar();
    }

    /**
     * Holds no resources of its own to release.
     */
    @Override
    public void dispose() {

    }

    /**
     * Search box backed by a SearchTextField. It reports case-sensitive matching, ignores the
     * ignore-case listener, and does nothing when results change or the user steps between
     * matches.
     */
    protected SearchComponent createSearchComponent() {
        return new SearchComponent() {
            private final SearchTextField myTextField = new SearchTextField(false);
            public String getText() {
                return this.myTextField.getText();
            }
            public boolean ignoreCase() {
                return false;
            }
            // Each call clears opacity before returning the same text field instance.
            public JComponent getComponent() {
                this.myTextField.setOpaque(false);
                return this.myTextField;
            }
            public void addDocumentChangeListener(DocumentListener listener) {
                this.myTextField.addDocumentListener(listener);
            }
            public void addKeyListener(KeyListener listener) {
                this.myTextField.addKeyboardListener(listener);
            }
            public void addIgnoreCaseListener(ItemListener itemListener) {
            }
            public void onResultUpdated(SubstringFinder.FindResult result) {
            }
            public void nextFindResultItem(SubstringFinder.FindResult.FindItem item) {
            }
            public void prevFindResultItem(SubstringFinder.FindResult.FindItem item) {
            }
        };
    }
}
