/*
 * Renders numeric table cells as byte sizes in binary units, and offers the same conversion as
 * static helpers.
 */
package com.aliyun.odps.studio.component.ui;

import java.text.DecimalFormat;

import javax.swing.table.DefaultTableCellRenderer;

@SuppressWarnings("serial")
public class ByteNumRenderer extends DefaultTableCellRenderer {
    public static final long KB = 1024;
    public static final long MB = KB * 1024;
    public static final long GB = MB * 1024;
    public static final long TB = GB * 1024;
    public static final long PB = TB * 1024;

    @Override
    protected void setValue(Object value) {
        // The superclass call sets the default text first, so non-numeric values still show their
        // string form.
        super.setValue(value);
        if (value instanceof Number) {
            setText(getReadableBytes(((Number) value).longValue()));
        }
    }

    public static String getReadableBytes(long bytes) {
        return getReadableBytes(bytes, false);
    }

    /**
     * Picks the largest unit the value reaches, with 1024 per step, and formats to at most two
     * decimals with trailing zeros dropped. For example, 1536 gives "1.5KB" and 1048576 gives
     * "1MB"; with showBytes, 1536 gives "1.5KB (1536)". Values under 1024, negatives included,
     * come back as bare digits with no unit, even when showBytes is set.
     */
    public static String getReadableBytes(long bytes, boolean showBytes) {
        String bytesString = String.valueOf(bytes);
        String readableString;
        if (bytes >= KB * KB * KB * KB * KB) {    // PB
            readableString = new DecimalFormat("#.##").format(bytes / (double) PB) + "PB";
        } else if (bytes >= KB * KB * KB * KB) {  // TB
            readableString = new DecimalFormat("#.##").format(bytes / (double) TB) + "TB";
        } else if (bytes >= KB * KB * KB) {      // GB
            readableString = new DecimalFormat("#.##").format(bytes / (double) GB) + "GB";
        } else if (bytes >= KB * KB) {            // MB
            readableString = new DecimalFormat("#.##").format(bytes / (double) MB) + "MB";
        } else if (bytes >= KB) {                // KB
            readableString = new DecimalFormat("#.##").format(bytes / (double) KB) + "KB";
        } else {
            return bytesString;
        }
        return showBytes ? String.format("%s (%s)", readableString, bytesString) : readableString;
    }
}
