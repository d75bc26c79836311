/*
 * Maps status strings to colour names and AWT colours, turns queueing-info status enums into
 * status strings, and picks alternating table row colours that depend on the current look and
 * feel.
 */
package com.aliyun.odps.studio.component.util;

import com.aliyun.odps.Instance;

import java.awt.Color;

import javax.swing.UIManager;

public class ColorUtil {
    /**
     * Odd-row stripe used when the look and feel name contains "Darcula"; NORMAL_STRIP serves
     * every other look and feel.
     */
    private final static Color DARK_STRIP = new Color(65, 69, 71);
    private final static Color NORMAL_STRIP = new Color(242, 245, 249);

    public static String getColorNameByStatus(String statusStr) {
        // Upper-casing makes matching case-insensitive; an unlisted status such as "SUSPENDED" or
        // "UNKNOWN" yields the empty name.
        statusStr = statusStr.toUpperCase();
        String colorName = "";
        switch (statusStr) {
            case "NOTSTART":
            case "WAITING":
            case "READY":
                colorName = "blue";
                break;
            case "SUCCESS":
            case "TERMINATED":
                colorName = "green";
                break;
            case "FAILED":
            case "FAIL":
            case "DEAD":
            case "ERROR":
                colorName = "red";
                break;
            case "RUNNING":
                colorName = "orange";
                break;
            case "CANCELLED":
            case "INTERRUPTED":
            case "INTERRUPTING":
                colorName = "yellow";
                break;
        }

        return colorName;
    }

    public static Color getColorByStatus(String statusStr) {
        // Resolves through the colour name, so a status with no name, for example "SUSPENDED",
        // returns null.
        String colorName = getColorNameByStatus(statusStr);
        Color color = null;
        switch (colorName) {
            case "green":
                color = Color.green;
                break;
            case "blue":
                color = Color.blue;
                break;
            case "red":
                color = Color.red;
                break;
            case "orange":
                color = Color.orange;
                break;
            case "yellow":
                color = Color.yellow;
                break;
            case "black":
                color = Color.black;
            default:
                break;
        }

        return color;
    }

    /**
     * UNKNOWN is reported as "WAITING", which getColorNameByStatus paints blue; any other unlisted
     * constant becomes "UNKNOWN", which has no colour.
     */
    public static String parserJobStatus(Instance.InstanceQueueingInfo.Status status) {
        String stasusStr;
        switch (status) {
            case RUNNING:
                stasusStr = "RUNNING";
                break;
            case TERMINATED:
                stasusStr = "TERMINATED";
                break;
            case SUSPENDED:
                stasusStr = "SUSPENDED";
                break;
            case UNKNOWN:
                stasusStr = "WAITING";
                break;
            default:
                stasusStr = "UNKNOWN";
                break;
        }

        return stasusStr;
    }

    public static Color getColorForTable(int count) {
        // Even counts return the panel background and odd counts the stripe; e.g. count 3 gives
        // NORMAL_STRIP under a non-Darcula look and feel.
        if (count % 2 == 0) {
            return UIManager.getColor("Panel.background");
        }
        return UIManager.getLookAndFeel().getName().contains("Darcula") ? DARK_STRIP : NORMAL_STRIP;
    }
}
