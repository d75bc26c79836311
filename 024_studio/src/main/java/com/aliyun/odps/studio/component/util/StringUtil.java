/*
 * Helpers that turn values into display text for the studio UI. They cover null-safe string
 * checks, joining with case conversion, date formatting, HTML error wrapping, JSON pretty printing
 * and shortening of over-long text. MAX_DISPLAY_LENGTH is shared mutable state read by both
 * setAreaText and cutOffIfTooLong. formatTunnelData rewrites table rows in place, so cells show
 * null markers, formatted dates and decimal numbers.
 */
package com.aliyun.odps.studio.component.util;

import com.aliyun.odps.compiler.type.TupleType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.component.ui.TableAnnotationCell;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.SystemColor;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JTextArea;

public class StringUtil {
    /**
     * Public and not final, so changing it alters how much text setAreaText and the two-argument
     * cutOffIfTooLong keep.
     */
    public static int MAX_DISPLAY_LENGTH = 2000;
    /**
     * The Java literal is a backslash followed by N; formatTunnelData shows a cell whose text
     * equals it as null.
     */
    private static final String NULL_INDICATOR = "\\N";


    public static boolean equals(String s1, String s2) {
        // True when both are null; a single null gives false.
        return s1 == null && s2 == null || s1 != null && s2 != null && s1.equals(s2);
    }

    public static String join(Object seperator, Object... items) {
        return join(StringCaseMode.AS_IS, seperator, Arrays.asList(items));
    }

    public static String join(Object separator, Iterable items) {
        return join(StringCaseMode.AS_IS, separator, items);
    }

    public static enum StringCaseMode {UPPER, LOWER, CAMEL, AS_IS}

    /**
     * The separator goes before every item but the first, so an empty iterable gives "" and a
     * single item gets no separator. CAMEL lowercases the item, then capitalizes its first
     * character: "hELLO" becomes "Hello". A null item fails on toString, while a null separator is
     * appended as the text "null".
     */
    public static String join(StringCaseMode caseMode, Object separator, Iterable items) {
        StringBuilder sb = new StringBuilder();
        Iterator iter = items.iterator();
        boolean first = true;
        while (iter.hasNext()) {
            sb.append(first ? "" : separator);
            first = false;
            switch (caseMode) {
                case UPPER:
                    sb.append(iter.next().toString().toUpperCase());
                    break;
                case LOWER:
                    sb.append(iter.next().toString().toLowerCase());
                    break;
                case CAMEL:
                    StringBuilder tmp = new StringBuilder(iter.next().toString().toLowerCase());
                    if (tmp.length() > 0) {
                        tmp.setCharAt(0, Character.toUpperCase(tmp.charAt(0)));
                    }
                    sb.append(tmp);
                    break;
                case AS_IS:
                    sb.append(iter.next().toString());
                    break;
            }
        }
        return sb.toString();
    }

    public static boolean isNullOrEmpty(String str) {
        // Whitespace-only text counts as empty, since trim drops leading and trailing characters
        // up to U+0020. isBlank and isNotBlank both rely on this method.
        return str == null || str.length() == 0 || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str){
        return !isBlank(str);
    }

    public static boolean isBlank(String str){
        return isNullOrEmpty(str);
    }

    public static String repeats(int n, String s) {
        // Makes n NUL characters and replaces each with s: repeats(3, "ab") gives "ababab". A
        // negative n throws NegativeArraySizeException.
        return new String(new char[n]).replace("\0", s);
    }

    public static String quote(String str) {
        return quote(str, '"');
    }

    public static String quote(String str, char quotingChar) {
        // A null str appears as the text null between the quote characters.
        return quotingChar + str + quotingChar;
    }

    public static String getCurrentTime() {
        return formatDate(new Date());
    }

    public static String formatTime(long timeInMilliSeconds) {
        return formatDate(new Date(timeInMilliSeconds));
    }

    public static String formatDate(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // formats in the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(date);
    }

    public static String wrapErrorHtml(String msg, int lineSize) {
        StringBuilder sb = new StringBuilder();
        if (msg == null) {
            sb.append("NULL");
        } else {
            int length = msg.length();
            int index = 0;
            // Cuts msg into pieces of lineSize characters separated by <br>. For example, 250
            // characters with lineSize 100 give 100, <br>, 100, <br>, 50. A length that is an
            // exact multiple of lineSize leaves a trailing <br>.
            while (index + lineSize <= length) {
                sb.append(msg, index, index + lineSize);
                sb.append("<br>");
                index += lineSize;
            }
            if (index < length) {
                sb.append(msg, index, length);
            }
        }
        return "<html><font color=\"red\">" + sb.toString() + "</font></html>";
    }

    public static String wrapErrorHtml(String msg) {
        return wrapErrorHtml(msg, 100);
    }

    public static String tupleTypeToString(@NotNull TupleType tupleType) {
        // The assert runs only when assertions are enabled. A null field list gives "()";
        // otherwise the field type names are joined by commas without spaces.
        assert tupleType != null : "tuple type should not be null";
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        List<Type> fieldTypes = tupleType.getFieldTypes();
        if (fieldTypes != null) {
            sb.append(String.join(",", fieldTypes.stream().map(Type::getName).collect(Collectors.toList())));
        }
        sb.append(")");
        return sb.toString();
    }

    public static String removeQuoteIfExists(String key) {
        if (key != null) {
            // Removes every backtick, not only those at the ends: "a`b`" becomes "ab".
            key = key.replaceAll("`", "");
        }
        return key;
    }

    public static boolean maybeJson(String rawString){
        if(rawString != null){
            String trimmed = rawString.trim();
            // Only checks the outer brackets after trimming, so "{not json}" passes here and
            // formatToPrettyJson later falls back to the raw text.
            return (trimmed.startsWith("{") && trimmed.endsWith("}"))
                    || (trimmed.startsWith("[") && trimmed.endsWith("]"));
        }
        return false;
    }

    public static boolean maybeHttpUrl(String rawString){
        if(rawString != null){
            String trimmed = rawString.trim();
            return trimmed.startsWith("http:") || trimmed.startsWith("https:");
        }
        return false;
    }

    public static String formatToPrettyJson(String rawString){
        if(!maybeJson(rawString)){
            return rawString;
        }
        try{
            Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(rawString);
            return gson.toJson(jsonElement);
        }catch (Exception e){
            return rawString;
        }
    }

    public static void setAreaText(JTextArea textArea, String text) {
        // Text over the limit first enlarges the area to 40 rows by 120 columns, then the
        // shortened text is set. Shorter text leaves the area's size as it is.
        if (text != null && text.length() > MAX_DISPLAY_LENGTH) {
            textArea.setRows(40);
            textArea.setColumns(120);
        }
        textArea.setText(cutOffIfTooLong(text, StudioBundle.msg("jobExplorerView.runResult.largeCellTips")));
    }

    public static String cutOffIfTooLong(String text, String tip) {
        // The tip starts on a new line and is framed by dashes, so it stands apart in the middle
        // of the shortened text.
        return cutOffIfTooLong(text, MAX_DISPLAY_LENGTH, "\n----" + tip + "----");
    }

    public static String cutOffIfTooLong(String text, int maxLength, String tip) {
        if(text != null && text.length() > maxLength){
            StringBuilder sb = new StringBuilder();
            // Keeps maxLength/2 characters from each end, with the tip between them. For example,
            // a 5000-character text with limit 2000 gives the first 1000 characters, the tip, then
            // the last 1000. An odd limit such as 5 keeps 2 characters from each end.
            sb.append(text, 0, maxLength / 2);
            sb.append(tip);
            sb.append(text.substring(text.length() - maxLength / 2));
            return sb.toString();
        }else {
            return text;
        }
    }

    public static String firstNonNullAndNonEmpty(String... strings) {
        // Returns the first string that is neither null nor whitespace-only; with no such string,
        // or no arguments, it returns null.
        for (String s : strings) {
            if (!isNullOrEmpty(s)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Rewrites data in place, row by row. Null cells and cells equal to the null marker become
     * grey annotation cells. Values whose class is exactly Date, Float or Double become text or
     * BigDecimal, and all other values stay as they are.
     */
    public static void formatTunnelData(Vector<Vector> data) {
        if (data != null) {
            for (Vector row : data) {
                for (int i = 0; i < row.size(); i++) {
                    Object value = row.get(i);
                    if (value == null || value.toString().equals(NULL_INDICATOR)) {
                        row.setElementAt(
                            new TableAnnotationCell(
                                    null,
                                    "no value(null)",
                                    "null",
                                    SystemColor.gray,
                                    SystemColor.white),
                            i);
                    } else {
                        // The getClass comparison matches only these exact classes, so subclasses
                        // of Date keep their original value.
                        if (value.getClass() == Date.class) {
                            row.setElementAt(formatDate((Date) value), i);
                        } else if (value.getClass() == Float.class) {
                            Float v = (Float) value;
                            if (Float.isInfinite(v)) {
                                // Both positive and negative infinity show as "inf", NaN as
                                // "nan"; BigDecimal has neither.
                                row.setElementAt("inf", i);
                            } else if (Float.isNaN(v)) {
                                row.setElementAt("nan", i);
                            } else {
                                // Going through Float.toString turns 0.1f into 0.1, rather than
                                // the long binary expansion that widening the float to double
                                // would give.
                                row.setElementAt(new BigDecimal(Float.toString(v)), i);
                            }
                        } else if (value.getClass() == Double.class) {
                            Double v = (Double) value;
                            if (Double.isInfinite(v)) {
                                row.setElementAt("inf", i);
                            } else if (Double.isNaN(v)) {
                                row.setElementAt("nan", i);
                            } else {
                                // BigDecimal.valueOf uses Double.toString, which gives the short
                                // decimal form, such as 0.1.
                                row.setElementAt(BigDecimal.valueOf(v), i);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches only when the whole string is a single anchor inside <html> tags, in any letter
     * case. Group 1 is the href, which cannot contain whitespace.
     */
    private static final Pattern HTML_LINK_PATTERN = Pattern.compile("^<html><a href=\"(\\S+)\">\\S+</a></html>$", Pattern.CASE_INSENSITIVE);


    public static String getUrlFromHtmlLink(String html) {
        Matcher htmlMatcher = HTML_LINK_PATTERN.matcher(html);
        if (htmlMatcher.find()) {
            return htmlMatcher.group(1);
        } else {
            return null;
        }
    }

    public static String trimSpace(String str) {
        if (str != null) {
            return str.trim();
        }
        return null;
    }

    public static String displayNumber(Number number) {
        if (number != null) {
            // Uses US grouping, so 1234567 gives "1,234,567".
            return NumberFormat.getNumberInstance(Locale.US).format(number);
        }
        return null;
    }

    public static boolean isNumeric(String str){
        if (str == null) {
            return false;
        }
        // The empty string passes because the loop never runs. Signs and dots fail, while
        // Character.isDigit also accepts digits from other scripts.
        int sz = str.length();
        for (int i = 0; i < sz; i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static int countMatches(final String str, final String sub) {
        if (isBlank(str) || isBlank(sub)) {
            return 0;
        }
        int count = 0;
        int idx = 0;
        // Counts non-overlapping matches by jumping past each one, so "aaaa" with "aa" gives 2. A
        // whitespace-only sub gives 0 because of the blank check above.
        while ((idx = str.indexOf(sub, idx)) != -1) {
            count++;
            idx += sub.length();
        }
        return count;
    }

    private static final String DEFAULT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

}
