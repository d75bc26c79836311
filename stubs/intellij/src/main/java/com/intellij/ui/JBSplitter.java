// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.JBSplitter (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import java.awt.BorderLayout;

/**
 * Two components split by a movable divider at a proportion.
 */
public class JBSplitter extends JPanel {
    private final JSplitPane splitPane;
    private final float proportion;

    public JBSplitter() {
        this(false, 0.5f);
    }

    public JBSplitter(boolean vertical, float proportion) {
        super(new BorderLayout());
        this.proportion = proportion;
        splitPane = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setResizeWeight(proportion);
        add(splitPane, BorderLayout.CENTER);
    }

    public void setFirstComponent(JComponent component) {
        splitPane.setTopComponent(component);
    }

    public void setSecondComponent(JComponent component) {
        splitPane.setBottomComponent(component);
    }

    public JComponent getFirstComponent() {
        return (JComponent) splitPane.getTopComponent();
    }

    public JComponent getSecondComponent() {
        return (JComponent) splitPane.getBottomComponent();
    }

    /**
     * Stays the starting value after the divider moves, unlike the platform's current proportion.
     */
    public float getProportion() {
        return proportion;
    }
}
