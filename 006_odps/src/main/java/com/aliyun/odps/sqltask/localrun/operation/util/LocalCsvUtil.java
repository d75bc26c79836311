/*
 * Converts single values to and from a quoted CSV field. On the way out, null becomes an empty
 * field and any other string is wrapped in double quotes with inner quotes doubled. On the way in,
 * those quotes are stripped again.
 */
package com.aliyun.odps.sqltask.localrun.operation.util;

public class LocalCsvUtil {

    public static String toCSVString(String str) {
        return str == null ? "" : addQuote(str);
    }

    /**
     * Treats the whole string as one field, splitting on no commas, and str must not be null. Each
     * lone quote is dropped, and one quote of each doubled pair past index 0 is kept: for example
     * "a""b" yields a"b.
     */
    public static String fromCSVString(String str) {
        int st = 0;
        int nextComma = str.length();

        StringBuilder strb = new StringBuilder();
        int next = st;
        while (next < nextComma) {
            char ch = str.charAt(next++);
            if (ch == '"') {
                if (st + 1 < next && next < nextComma && str.charAt(next) == '"') {
                    strb.append(ch);
                    next++;
                }
            } else {
                strb.append(ch);
            }
        }

        return strb.toString();
    }

    private static String addQuote(String item) {
        // An empty string becomes two quote marks, which keeps it distinct from the empty field
        // that toCSVString writes for null.
        if (item == null || item.length() == 0) {
            return "\"\"";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('\"');
        for (int idx = 0; idx < item.length(); idx++) {
            char ch = item.charAt(idx);
            if ('\"' == ch) {
                sb.append("\"\"");
            } else {
                sb.append(ch);
            }
        }
        sb.append('\"');

        return sb.toString();
    }

}
