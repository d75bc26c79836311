/*
 * Lays out an editor toolbar row from left to right. It holds a transparent spacer as wide as the
 * gutter and as tall as the toolbar, an optional left component and the toolbar. Horizontal glue
 * then pushes the project selector and the optional tooltip to the right edge, and a one-pixel
 * bottom border closes the row.
 */
package com.aliyun.odps.studio.script;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class OdpsQlEditorToolbar extends JPanel {

    public OdpsQlEditorToolbar(
        int gutterWidth,
        JComponent leftSpace,
        JComponent toolBar,
        JComponent odpsSelector,
        JComponent tooltip,
        Color borderColor) {
        super();
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // The spacer's height is read from the toolbar's preferred size once, at construction, so
        // later toolbar size changes don't resize it.
        MySpacingPanel mySpacingPanel = new MySpacingPanel(gutterWidth,
            (int) toolBar.getPreferredSize().getHeight());
        add(mySpacingPanel);
        if (null != leftSpace) {
            add(leftSpace);
        }
        add(toolBar);
        add(Box.createHorizontalGlue());
        add(odpsSelector);
        if (null != tooltip) {
            add(tooltip);
        }
        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, borderColor));
    }

    /**
     * Only reports a fixed preferred size and is non-opaque, so the parent's background shows
     * through it.
     */
    private static class MySpacingPanel extends JPanel {

        private final int myHeight;
        private int mySpacing;

        public MySpacingPanel(int spacing, int height) {
            myHeight = height;
            mySpacing = spacing;

            setOpaque(false);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(mySpacing, myHeight);
        }
    }

}
