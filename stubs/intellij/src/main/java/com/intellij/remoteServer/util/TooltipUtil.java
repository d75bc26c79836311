// Stand-in for the IntelliJ Platform 183 class com.intellij.remoteServer.util.TooltipUtil (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.remoteServer.util;

import javax.swing.JLabel;

/**
 * A help mark that shows a text as its tooltip.
 */
public class TooltipUtil {
    public static JLabel createTooltip(String message) {
        JLabel label = new JLabel("?");
        label.setToolTipText(message);
        return label;
    }
}
