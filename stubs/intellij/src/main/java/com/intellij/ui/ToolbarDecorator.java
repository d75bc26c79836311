// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.ToolbarDecorator (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import com.intellij.ui.components.JBScrollPane;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table or list with a toolbar of add/remove/move buttons above it.
 */
public abstract class ToolbarDecorator {
    private final Map<String, AnActionButtonRunnable> actions = new LinkedHashMap<>();
    private final JComponent component;

    private ToolbarDecorator(JComponent component) {
        this.component = component;
    }

    public static ToolbarDecorator createDecorator(JComponent component) {
        return new ToolbarDecorator(component) {
        };
    }

    /**
     * The producer is ignored. IntelliJ uses it to make the new rows of a default add action,
     * which this stub never creates.
     */
    public static ToolbarDecorator createDecorator(JComponent table, Object producer) {
        return createDecorator(table);
    }

    public ToolbarDecorator setAddAction(AnActionButtonRunnable action) {
        actions.put("Add", action);
        return this;
    }

    public ToolbarDecorator setRemoveAction(AnActionButtonRunnable action) {
        actions.put("Remove", action);
        return this;
    }

    public ToolbarDecorator setMoveUpAction(AnActionButtonRunnable action) {
        actions.put("Up", action);
        return this;
    }

    public ToolbarDecorator setMoveDownAction(AnActionButtonRunnable action) {
        actions.put("Down", action);
        return this;
    }

    public ToolbarDecorator disableAddAction() {
        actions.remove("Add");
        return this;
    }

    public JPanel createPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        for (Map.Entry<String, AnActionButtonRunnable> entry : actions.entrySet()) {
            AnActionButton button = AnActionButton.fromRunnable(entry.getKey(), entry.getValue());
            // Buttons are plain text buttons with the map key as caption, where IntelliJ shows
            // icon actions.
            JButton swingButton = new JButton(entry.getKey());
            swingButton.addActionListener(e -> entry.getValue().run(button));
            toolbar.add(swingButton);
        }
        panel.add(toolbar, BorderLayout.NORTH);
        if (component != null) {
            panel.add(new JBScrollPane(component), BorderLayout.CENTER);
        }
        return panel;
    }
}
