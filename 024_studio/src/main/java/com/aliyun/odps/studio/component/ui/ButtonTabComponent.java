package com.aliyun.odps.studio.component.ui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The head of a closable tab: the tab's title and a close button. Closing removes the tab and tells
 * the close action its title and component.
 */
public class ButtonTabComponent extends JPanel {
    private final JTabbedPane pane;

    public ButtonTabComponent(JTabbedPane pane, TabCloseAction closeAction) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        this.pane = pane;
        // Not opaque, so the tab's own background shows behind title and button.
        setOpaque(false);
        JLabel label = new JLabel() {
            // The title is read from the pane each time, so it follows renamed tabs.
            @Override
            public String getText() {
                int i = pane.indexOfTabComponent(ButtonTabComponent.this);
                return i == -1 ? null : pane.getTitleAt(i);
            }
        };
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        add(label);
        JButton close = new JButton("\u00d7");
        close.setMargin(new Insets(0, 2, 0, 2));
        close.setBorderPainted(false);
        close.setContentAreaFilled(false);
        // Not focusable, so a click leaves focus with the tab's content.
        close.setFocusable(false);
        close.addActionListener(e -> {
            // Looked up at click time because tabs move; -1 means the tab is already gone.
            int i = pane.indexOfTabComponent(this);
            if (i != -1) {
                // Title and component are read before remove, after which the index no longer
                // reaches them.
                String title = pane.getTitleAt(i);
                Component component = pane.getComponentAt(i);
                pane.remove(i);
                if (closeAction != null) {
                    closeAction.tabComponentClosed(title, component);
                }
            }
        });
        add(close);
    }
}
