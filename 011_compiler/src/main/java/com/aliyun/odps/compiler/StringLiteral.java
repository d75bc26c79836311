package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.StringType;
import com.aliyun.odps.compiler.type.Type;

/**
 * A string constant. Its text in a script is quoted with ' or " and may hold backslash escapes;
 * it prints back single-quoted with the characters that need it escaped.
 */
public class StringLiteral extends Literal {

  final String value;

  public StringLiteral(ParseTreeInfo pt, String value) {
    super(pt);
    this.value = value;
  }

  public StringLiteral(String value) {
    this(Token.EOF, value);
  }

  @Override
  public Type type() {
    return StringType.STRING;
  }

  @Override
  public String value() {
    return value;
  }

  @Override
  public StringLiteral clone() {
    return new StringLiteral(pt, value);
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    toLiteralString(buf, value);
    return buf.toString();
  }

  /**
   * s as a single-quoted literal.
   */
  public static String toLiteralString(String s) {
    StringBuilder buf = new StringBuilder();
    toLiteralString(buf, s);
    return buf.toString();
  }

  /**
   * Appends s as a single-quoted literal.
   */
  public static void toLiteralString(StringBuilder buf, String s) {
    // Only the six characters below are escaped; for example it's prints as 'it\'s'. Other control
    // characters, such as backspace, are written as they are.
    buf.append('\'');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\'':
          buf.append("\\'");
          break;
        case '\\':
          buf.append("\\\\");
          break;
        case '\n':
          buf.append("\\n");
          break;
        case '\r':
          buf.append("\\r");
          break;
        case '\t':
          buf.append("\\t");
          break;
        case '\0':
          buf.append("\\0");
          break;
        default:
          buf.append(c);
      }
    }
    buf.append('\'');
  }

  /**
   * The value of a quoted literal as written in a script.
   */
  public static String fromLiteralString(String literal, boolean hiveCompatible)
      throws UnexpectedEscapeSequenceException {
    StringBuilder buf = new StringBuilder();
    appendStringFromLiteral(buf, literal, hiveCompatible);
    return buf.toString();
  }

  /**
   * The value of an unquoted string written with the escapes of a literal.
   */
  public static String unescapeString(String s, boolean hiveCompatible)
      throws UnexpectedEscapeSequenceException {
    // Quotes are added so the body is read as a literal. For example, the text a\tb becomes a, a
    // tab, then b.
    return fromLiteralString("'" + s + "'", hiveCompatible);
  }

  /**
   * Appends the value of a quoted literal. Escapes: \b \t \n \f \r \0 \' \" \\, three octal digits
   * and \\uXXXX. In Hive-compatible mode an unknown escape stands for the character after the
   * backslash; otherwise it is an error.
   */
  public static void appendStringFromLiteral(StringBuilder buf, String literal, boolean hiveCompatible)
      throws UnexpectedEscapeSequenceException {
    // The first and last characters are taken as the quotes and skipped without checking. A string
    // shorter than two characters gives an empty result.
    int end = literal.length() - 1;
    for (int i = 1; i < end; i++) {
      char c = literal.charAt(i);
      // A backslash that is the last character before the closing quote is kept as is.
      if (c != '\\' || i + 1 >= end) {
        buf.append(c);
        continue;
      }
      char n = literal.charAt(++i);
      switch (n) {
        case 'b':
          buf.append('\b');
          break;
        case 't':
          buf.append('\t');
          break;
        case 'n':
          buf.append('\n');
          break;
        case 'f':
          buf.append('\f');
          break;
        case 'r':
          buf.append('\r');
          break;
        case '\'':
        case '"':
        case '\\':
          buf.append(n);
          break;
        case 'u':
          if (i + 4 < end && isHex(literal, i + 1, i + 5)) {
            buf.append((char) Integer.parseInt(literal.substring(i + 1, i + 5), 16));
            // Skips the four digits; the loop's i++ then moves past the last one.
            i += 4;
            break;
          }
          if (!hiveCompatible) {
            // The exception gets the backslash's index in literal and 2, the escape's length. In
            // Hive mode the 'u' is kept on its own instead.
            throw new UnexpectedEscapeSequenceException(i - 1, 2);
          }
          buf.append(n);
          break;
        default:
          // One to three octal digits are read, stopping early at a non-octal character or the
          // closing quote. \101 gives A, \0 gives the NUL character, and \1017 gives A followed by
          // 7. The digits 8 and 9 are not octal.
          if (n >= '0' && n <= '7') {
            int j = i;
            while (j < end && j < i + 3 && literal.charAt(j) >= '0' && literal.charAt(j) <= '7') {
              j++;
            }
            buf.append((char) Integer.parseInt(literal.substring(i, j), 8));
            // i is left on the last digit; the loop's i++ moves past it.
            i = j - 1;
          } else if (hiveCompatible) {
            buf.append(n);
          } else {
            throw new UnexpectedEscapeSequenceException(i - 1, 2);
          }
      }
    }
  }

  private static boolean isHex(String s, int from, int to) {
    for (int i = from; i < to; i++) {
      if (Character.digit(s.charAt(i), 16) < 0) {
        return false;
      }
    }
    return true;
  }
}
