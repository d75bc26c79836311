package com.aliyun.odps.studio.intellij.component.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Icon helpers of the plug-in.
 */
public class IconUtil {

    /**
     * The base icon with the sub icon drawn at half size in its lower right corner, e.g. a folder
     * badged with the kind of node it holds.
     */
    public static Icon subIcon(Icon base, Icon sub) {
        // The result has the base icon's size, so the sub icon has to fit inside that box.
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                base.paintIcon(c, g, x, y);
                // A copy of the graphics is used so that the translate and scale do not leak into
                // the caller's graphics. The copy is disposed even if painting throws.
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    // For example, a 16x16 base at (0,0) puts the sub icon's origin at (8,8). At
                    // half scale a 16x16 sub icon then fills the 8x8 lower right quarter.
                    g2.translate(x + base.getIconWidth() / 2, y + base.getIconHeight() / 2);
                    g2.scale(0.5, 0.5);
                    sub.paintIcon(c, g2, 0, 0);
                } finally {
                    g2.dispose();
                }
            }

            @Override
            public int getIconWidth() {
                return base.getIconWidth();
            }

            @Override
            public int getIconHeight() {
                return base.getIconHeight();
            }
        };
    }

    /** The icon with a short text (such as a number) drawn over it. */
    public static Icon addText(Icon base, String text) {
        // The platform class has the same simple name, so its full name is needed here.
        return com.intellij.util.IconUtil.addText(base, text);
    }
}
