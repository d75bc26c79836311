package com.aliyun.odps.compiler.log;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the compiler's messages, from the CompilerMessages bundle beside this class. A key
 * is the reporting component and the message key joined by a dot; the text is a MessageFormat
 * pattern over the message's parameters.
 */
public final class CompilerMessages {

  /**
   * Loaded once, when the class initializes; if the bundle cannot be found, the class fails to
   * initialize and no message can be formatted.
   */
  private static final ResourceBundle BUNDLE =
      ResourceBundle.getBundle("com.aliyun.odps.compiler.log.CompilerMessages");

  private CompilerMessages() {
  }

  /**
   * The text of key with params filled in; a key the bundle lacks gives the key and the
   * parameters as they are.
   */
  public static String formatMessage(String key, Object... params) {
    String pattern;
    try {
      pattern = BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      // An unknown key still gives readable text. For example, key "a.b" with params 1 and "x"
      // gives "a.b [1, x]".
      return params == null || params.length == 0 ? key : key + " " + Arrays.toString(params);
    }
    // MessageFormat runs only when there are params, so a text without them keeps its quotes and
    // braces exactly as written.
    return params == null || params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }

  public static boolean hasMessage(String key) {
    return BUNDLE.containsKey(key);
  }
}
