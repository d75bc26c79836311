package com.aliyun.odps.sqltask.task;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signatures under which history-based optimizer (HBO) plans of a query are stored: the MD5 of the
 * query text with comments dropped, blanks collapsed and, outside string literals, lower-cased.
 * The new signature also replaces the literals by '?', so runs that differ only in constants share
 * a plan.
 */
class SignatureGenerator {

  static String genHBOSignature(String sql, boolean trimComments, boolean usingNewSign) {
    // A null or all-blank query has no signature. Callers get null, not the MD5 of an empty text.
    if (sql == null || sql.trim().isEmpty()) {
      return null;
    }
    return md5(normalize(sql, trimComments, usingNewSign));
  }

  /**
   * SQL converted from a MapReduce job names its per-run function resources in the USING clauses
   * of its temporary functions; they are left out of its signature.
   */
  static String genHBOSignatureForMRSql(String sql, boolean trimComments) {
    if (sql == null) {
      return null;
    }
    // Drops only single-quoted USING strings, in any case of USING; e.g. "USING 'a.jar,b.py'"
    // becomes "using". The MR form always takes the old signature.
    return genHBOSignature(sql.replaceAll("(?i)\\busing\\s+'[^']*'", "using"), trimComments, false);
  }

  private static String normalize(String sql, boolean trimComments, boolean maskLiterals) {
    StringBuilder sb = new StringBuilder();
    int n = sql.length();
    boolean blank = false;
    for (int i = 0; i < n; i++) {
      char c = sql.charAt(i);
      // Comment markers inside a literal never reach here, because a literal is consumed whole
      // below. The '\n' that ends the comment is skipped too, and the comment leaves a single
      // blank.
      if (trimComments && c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
        while (i < n && sql.charAt(i) != '\n') {
          i++;
        }
        blank = true;
        continue;
      }
      if (trimComments && c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
        int end = sql.indexOf("*/", i + 2);
        i = end < 0 ? n : end + 1;
        blank = true;
        continue;
      }
      if (c == '\'' || c == '"') {
        int j = i + 1;
        while (j < n && sql.charAt(j) != c) {
          // A backslash skips the next character, so an escaped quote does not end the literal.
          j += sql.charAt(j) == '\\' ? 2 : 1;
        }
        // An unclosed literal runs to the end of the text. The clamp keeps substring in range when
        // a trailing backslash has moved j past n.
        j = Math.min(j, n - 1);
        if (blank && sb.length() > 0) {
          sb.append(' ');
        }
        blank = false;
        // Literal text keeps its case. Masked, each literal becomes a single '?', e.g. "b = 'X'"
        // gives "b = ?".
        sb.append(maskLiterals ? "?" : sql.substring(i, j + 1));
        i = j;
        continue;
      }
      if (Character.isWhitespace(c)) {
        blank = true;
        continue;
      }
      // Runs of whitespace and comments collapse to one space, written only before the next token.
      // The text therefore never starts or ends with a space.
      if (blank && sb.length() > 0) {
        sb.append(' ');
      }
      blank = false;
      // A number is masked only where it starts a token. After a letter, digit or '_' it belongs
      // to a name: t1 stays t1, while 10 and 1.5 each become '?'.
      if (maskLiterals && Character.isDigit(c)
          && (sb.length() == 0 || !Character.isLetterOrDigit(sb.charAt(sb.length() - 1))
              && sb.charAt(sb.length() - 1) != '_')) {
        while (i + 1 < n && (Character.isDigit(sql.charAt(i + 1)) || sql.charAt(i + 1) == '.')) {
          i++;
        }
        sb.append('?');
        continue;
      }
      // Case is folded only outside literals, so SELECT and select give the same signature.
      sb.append(Character.toLowerCase(c));
    }
    return sb.toString();
  }

  private static String md5(String text) {
    try {
      // UTF-8 fixes the bytes that are hashed, whatever the platform charset.
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        // Two lower-case hex digits per byte, so the signature is always 32 characters long.
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform is required to provide MD5, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }
}
