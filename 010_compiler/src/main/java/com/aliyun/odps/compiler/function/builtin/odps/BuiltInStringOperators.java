package com.aliyun.odps.compiler.function.builtin.odps;

import java.util.regex.Pattern;

/**
 * String matching operators. A null operand gives null. In LIKE patterns % matches any run of
 * characters, _ one character, and a backslash makes the next character literal; RLIKE takes a
 * regular expression that may match anywhere in the string.
 */
public class BuiltInStringOperators extends BuiltInFunctionProvider {
  public static Boolean LIKE(String a, String pattern) {
    if (a == null || pattern == null) {
      return null;
    }
    // DOTALL lets % and _ also match line terminators; matches() requires the whole string to
    // match.
    return Pattern.compile(likeToRegex(pattern), Pattern.DOTALL).matcher(a).matches();
  }

  public static Boolean NOT_LIKE(String a, String pattern) {
    Boolean r = LIKE(a, pattern);
    return r == null ? null : !r;
  }

  public static Boolean RLIKE(String a, String regex) {
    if (a == null || regex == null) {
      return null;
    }
    // find() counts a match anywhere in the string. The regex is compiled again on every call.
    return Pattern.compile(regex).matcher(a).find();
  }

  static String likeToRegex(String pattern) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      // A backslash as the last character has no following character and falls through to be
      // matched literally. Example: a\% matches only "a%".
      if (c == '\\' && i + 1 < pattern.length()) {
        sb.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
      } else if (c == '%') {
        sb.append(".*");
      } else if (c == '_') {
        sb.append('.');
      } else {
        // Quoting each character keeps regex characters such as . or * literal.
        sb.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return sb.toString();
  }
}
