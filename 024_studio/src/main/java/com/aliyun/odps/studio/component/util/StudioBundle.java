/*
 * Turns a message key into display text by loading a pattern from one of two resource bundles and
 * filling its parameters through MessageFormat. Both public methods share one private lookup.
 */
package com.aliyun.odps.studio.component.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the studio, read from the bundle messages/StudioBundle; a key the bundle lacks is shown
 * as the key itself.
 */
public class StudioBundle {
    private static final String BUNDLE = "messages.StudioBundle";
    private static final String MODULE_STATISTICS_BUNDLE = "messages.ModuleStatisticsBundle";

    public static String msg(String key, Object... params) {
        return message(BUNDLE, key, params);
    }

    public static String moduleStatisticsBundleMsg(String key, Object... params) {
        return message(MODULE_STATISTICS_BUNDLE, key, params);
    }

    private static String message(String bundleName, String key, Object... params) {
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(bundleName).getString(key);
        } catch (MissingResourceException e) {
            // Reached on a missing bundle as well as a missing key, and the params are not applied
            // to the returned key.
            return key;
        }
        // With no params the pattern is returned raw. With params, MessageFormat treats single
        // quotes as escapes, so "it''s {0}" with "x" gives "it's x".
        return params == null || params.length == 0 ? pattern : MessageFormat.format(pattern, params);
    }
}
