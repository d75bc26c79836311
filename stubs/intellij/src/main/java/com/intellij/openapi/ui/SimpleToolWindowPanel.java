// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.SimpleToolWindowPanel (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.DataProvider;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

/**
 * A tool-window panel: a toolbar on top (or left) of its content.
 */
public class SimpleToolWindowPanel extends JPanel implements DataProvider {
    private final boolean vertical;
    private JComponent toolbar;
    private JComponent content;

    public SimpleToolWindowPanel(boolean vertical) {
        this(vertical, false);
    }

    public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
        super(new BorderLayout());
        this.vertical = vertical;
    }

    public void setToolbar(JComponent c) {
        if (toolbar != null) {
            remove(toolbar);
        }
        toolbar = c;
        if (c != null) {
            add(c, vertical ? BorderLayout.NORTH : BorderLayout.WEST);
        }
        revalidate();
    }

    public JComponent getToolbar() {
        return toolbar;
    }

    public void setContent(JComponent c) {
        if (content != null) {
            remove(content);
        }
        content = c;
        add(c, BorderLayout.CENTER);
        revalidate();
    }

    public JComponent getContent() {
        return content;
    }

    @Override
    public Object getData(String dataId) {
        return null;
    }
}
