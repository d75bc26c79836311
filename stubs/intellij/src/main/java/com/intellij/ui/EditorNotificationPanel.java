// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.EditorNotificationPanel (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.FlowLayout;

/**
 * A bar above an editor with a text and action links.
 */
public class EditorNotificationPanel extends JPanel {
    private final JLabel label = new JLabel();
    private final JPanel links = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    public EditorNotificationPanel() {
        super(new BorderLayout());
        add(label, BorderLayout.CENTER);
        add(links, BorderLayout.EAST);
    }

    public EditorNotificationPanel text(String text) {
        label.setText(text);
        return this;
    }

    public String getText() {
        return label.getText();
    }

    /**
     * A link running the registered action of that id.
     */
    public JButton createActionLabel(String text, String actionId) {
        return createActionLabel(text, () -> {
            com.intellij.openapi.actionSystem.AnAction action =
                    com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(actionId);
            if (action != null) {
                // Actions see no data here, as every key gives null, unlike the platform panel,
                // which passes its own data context.
                com.intellij.openapi.actionSystem.DataContext context = dataId -> null;
                action.actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent.createFromDataContext(
                        "EditorNotificationPanel", null, context));
            }
        });
    }

    public JButton createActionLabel(String text, Runnable action) {
        JButton link = new JButton(text);
        link.setBorderPainted(false);
        link.setContentAreaFilled(false);
        link.addActionListener(e -> action.run());
        links.add(link);
        return link;
    }
}
