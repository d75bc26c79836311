/*
 * Decides whether a user-supplied name is allowed, using two precompiled regular expressions and a
 * list of reserved words set up once in the static block. isValidName accepts any backquoted name
 * of at most 130 characters outright. Otherwise it requires at most 128 characters, no reserved
 * word, and no character from + - . * ? ( ) [ ] ~ | $. isASCIIName applies its narrower pattern to
 * the name, or to the text inside backquotes, and does not consult the reserved words.
 */
package com.aliyun.odps.xlib.common.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provide restricting strategy for user defined name
 */
public class NameRestrictor {
    // Naming policy:
    // Allowed character: any except: + - . * ? ( ) [ ] ~ | $
    // can only contain 127 + 1(first character) = 128 characters
    // reserved words are matched case-insensitively
    // cannot be a reserved word
    // a name enclosed in backquotes is accepted (at most 128 characters inside)
    static Pattern namePattern = null;
    static Pattern ascIIPattern = null;
    static List<String> reservedWords = null;

    static {
        // The first class matches one character and the repeat adds up to 127 more, so matches()
        // accepts names of 1 to 128 characters.
        namePattern = Pattern.compile("[^\\+\\-\\.\\*\\?\\(\\)\\[\\]\\~\\|\\$][^\\+\\-\\.\\*\\?\\(\\)\\[\\]\\~\\|\\$]{0,127}");
        ascIIPattern = Pattern.compile("[a-zA-z0-9][a-zA-z0-9]{0,127}");

        // Entries are kept in lower case because isReservedWord lowercases its argument before the
        // lookup.
        reservedWords = new ArrayList<String>();
        reservedWords.add("all");
        reservedWords.add("and");
        reservedWords.add("as");
        reservedWords.add("boolean");
        reservedWords.add("bigint");
        reservedWords.add("between");
        reservedWords.add("by");
        reservedWords.add("case");
        reservedWords.add("clustered");
        reservedWords.add("create");
        reservedWords.add("datetime");
        reservedWords.add("desc");
        reservedWords.add("distinct");
        reservedWords.add("double");
        reservedWords.add("drop");
        reservedWords.add("else");
        reservedWords.add("end");
        reservedWords.add("exists");
        reservedWords.add("export");
        reservedWords.add("false");
        reservedWords.add("following");
        reservedWords.add("from");
        reservedWords.add("full");
        reservedWords.add("group");
        reservedWords.add("if");
        reservedWords.add("in");
        reservedWords.add("into");
        reservedWords.add("is");
        reservedWords.add("join");
        reservedWords.add("left");
        reservedWords.add("like");
        reservedWords.add("limit");
        reservedWords.add("load");
        reservedWords.add("not");
        reservedWords.add("null");
        reservedWords.add("on");
        reservedWords.add("or");
        reservedWords.add("order");
        reservedWords.add("over");
        reservedWords.add("outer");
        reservedWords.add("partition");
        reservedWords.add("partitioned");
        reservedWords.add("preceding");
        reservedWords.add("range");
        reservedWords.add("read");
        reservedWords.add("rename");
        reservedWords.add("right");
        reservedWords.add("rlike");
        reservedWords.add("select");
        reservedWords.add("string");
        reservedWords.add("table");
        reservedWords.add("then");
        reservedWords.add("to");
        reservedWords.add("true");
        reservedWords.add("union");
        reservedWords.add("view");
        reservedWords.add("when");
        reservedWords.add("where");
    }

    public static boolean isReservedWord(String str) {
        if (null != str) {
            // The lookup ignores case: "Select" becomes "select" and counts as reserved.
            return reservedWords.contains(str.toLowerCase());
        }

        return false;
    }

    public static boolean isValidName(String name) {
        if (null == name || name.isEmpty()) {
            return false;
        }

        // Two backquotes plus 128 inner characters give the 130 limit; the inner text is checked
        // against neither the pattern nor the reserved words, so "`select`" passes.
        if (name.charAt(0) == '`' &&
            name.charAt(name.length() - 1) == '`' &&
            name.length() <= 130) { // 可以使用反引号，但是反引号内有效字符是 128 位
            return true;
        }
        // This check comes after the backquote case so that a quoted name of 129 or 130 characters
        // is not rejected here.
        if (name.length() > 128) { // 单名有 128 长度限制
            return false;
        }

        if (isReservedWord(name)) {
            return false;
        }

        Matcher m = namePattern.matcher(name);
        return m.matches();
    }

    public static boolean isASCIIName(String name) {
        if (null == name || name.isEmpty()) {
            return false;
        }

        if (name.charAt(0) == '`' &&   // 反引号包括下的 ASCII 名字
            name.charAt(name.length() - 1) == '`' &&
            name.length() <= 130) {
            // Math.max keeps the end index at least 1 for a lone backquote of length 1, where
            // length - 1 would be 0 and substring(1, 0) would throw; both that case and "``" yield
            // an empty string, which the pattern rejects.
            String extractedName = name.substring(1, Math.max(1, name.length() - 1));
            Matcher em = ascIIPattern.matcher(extractedName);
            return em.matches();
        }

        if (name.length() > 128) { // 单名有 128 长度限制
            return false;
        }

        Matcher m = ascIIPattern.matcher(name);
        return m.matches();
    }
}
