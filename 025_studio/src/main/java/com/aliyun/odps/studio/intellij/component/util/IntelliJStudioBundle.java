/*
 * Looks up texts in one resource bundle loaded when the class is initialised. A missing key
 * returns the key itself, and MessageFormat is applied only when parameters are given, e.g. "Found
 * {0}" with 3 gives "Found 3".
 */
package com.aliyun.odps.studio.intellij.component.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the IntelliJ layer of the studio, from messages/IntelliJStudioBundle.properties.
 */
public class IntelliJStudioBundle {

    public static final String BUNDLE = "messages.IntelliJStudioBundle";

    private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE);

    public static String get(String key, Object... params) {
        String text;
        try {
            text = bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return params.length == 0 ? text : MessageFormat.format(text, params);
    }
}
