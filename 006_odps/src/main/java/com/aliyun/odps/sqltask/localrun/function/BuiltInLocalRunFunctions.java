/*
 * Supplies the SQL built-in functions for local runs as static methods named after the SQL
 * functions. They take and return boxed Java values, so a null input usually gives a null result.
 * Conversions go through one shared BuiltInConverters, and substring work goes to
 * BuiltInFunctions. Each regular expression function first passes its pattern through
 * posixCharClassToJava and then uses java.util.regex. The struct builders parse a struct type
 * string into a LocalRunStructTypeInfo holding field names and type strings, then wrap the values
 * in a LocalRunStruct.
 */
package com.aliyun.odps.sqltask.localrun.function;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInConverters;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInFunctions;
import com.aliyun.odps.data.Struct;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunFunctionContext;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunStruct;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunStructTypeInfo;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.type.StructTypeInfo;
import com.aliyun.odps.type.TypeInfoParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.language.Soundex;

public class BuiltInLocalRunFunctions {
    private static BuiltInConverters builtInConverters = new BuiltInConverters();
    /**
     * UNIQUE_ID_SEED and uniqueIdSeqNo back UNIQUE_ID. The seed is a random UUID string set once
     * per class load, and the counter starts at 0.
     */
    private static String UNIQUE_ID_SEED;
    private static AtomicLong uniqueIdSeqNo;

    static {
        builtInConverters.initialize(new LocalRunFunctionContext());
        UNIQUE_ID_SEED = UUID.randomUUID().toString();
        uniqueIdSeqNo = new AtomicLong();
    }

    public static String SUBSTR(String input, long startPos){
        if (input == null) {
            return null;
        }
        // Positions are 1-based, a negative one counting from the end: "hello" with startPos 2
        // gives "ello", with -3 "llo"; a startPos outside the string gives "".
        return BuiltInFunctions.substr(input, startPos, input.length());
    }

    public static String SUBSTR(String input, long startPos, long length) {
        if (input == null) {
            return null;
        }
        // ("hello", 2, 3) gives "ell"; a length running past the end stops there.
        return BuiltInFunctions.substr(input, startPos, length);
    }

    /**
     * Returns the element at a 0-based index (a[i]). An index below 0 or at or past the size gives
     * null instead of throwing, so a three-element list with idx 3 gives null.
     */
    public static <T> Object INDEX(List<T> array, Long idx) {
        if (array == null) {
            return null;
        }
        if (idx < 0 || idx >= array.size()) {
            return null;
        }
        return array.get(idx.intValue());
    }

    /** A map's value of the key (m[k]); null for a null map or a key it does not hold. */
    public static <K, V> V INDEX(Map<K, V> map, K key) {
        return map == null ? null : map.get(key);
    }

    /** A struct's field (s.f) by its name, whose case does not count; null for a null struct. */
    public static Object FIELD(Struct struct, String name) {
        if (struct == null) {
            return null;
        }
        // Returns the first field whose name matches. If no name matches, the result is null, the
        // same as for a field that holds null.
        for (int i = 0; i < struct.getFieldCount(); i++) {
            if (struct.getFieldName(i).equalsIgnoreCase(name)) {
                return struct.getFieldValue(i);
            }
        }
        return null;
    }

    /**
     * Parses json with fastjson and evaluates path as a JSONPath expression on the result. A
     * non-null match is returned through toString, so a non-string match comes back in its
     * toString form, and no match gives null.
     */
    public static String GET_JSON_OBJECT(String json, String path) {
        if (json == null || path == null) {
            return null;
        }
        Object jsonObject = JSONObject.parse(json);
        Object result = JSONPath.eval(jsonObject, path);
        if (result != null) {
            return result.toString();
        } else {
            return null;
        }
    }

    public static String IP2REGION(String ip, String level) {
       // TODO implement ip2region in java
       return "china";
    }

    static String posixCharClassToJava(String pat) {
        try {
            // Calls BuiltInFunctions' protected converter by reflection; a failure is printed and
            // null is returned.
            Method m = BuiltInFunctions.class.getDeclaredMethod("posixCharClassToJava", String.class);
            m.setAccessible(true);
            return m.invoke(new BuiltInFunctions(), pat).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * regexp_extract(Text source, Text pattern) / regexp_extract(Text source, Text pattern, Bigint index)
     */
    public static String REGEXP_EXTRACT(String source, String pattern, Long occurrence) {
        if (source == null || pattern == null) {
            return null;
        }

        // occurrence picks a capture group of the first match, not a later match: 0 gives the
        // whole match and 1 the first group.
        if (occurrence < 0) {
            throw new IllegalArgumentException("occurrence should >= 0");
        }

        // Only checks that "(" and ")" both appear. The real group count is checked after a match,
        // so source "ab" with pattern "a(b)" and occurrence 2 throws "occurrence too big", while
        // occurrence 1 gives "b".
        if (!pattern.contains("(") || !pattern.contains(")")) {
            throw new IllegalArgumentException("no group specified in pattern");
        }

        pattern = posixCharClassToJava(pattern);

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(source);
        // The first match anywhere in the source; group 0 returns the whole match.
        if (m.find()) {
            if (occurrence > m.groupCount()) {
                throw new IllegalArgumentException("occurrence too big");
            }
            return m.group(occurrence.intValue());
        } else {
            return null;
        }
    }

    public static String REGEXP_EXTRACT(String source, String pattern) {
        // Defaults to group 1.
        return REGEXP_EXTRACT(source, pattern, 1L);
    }

    /**
     * @param: source: String, string
     * @param: pattern: String, regular expression
     * @param: start_ position: long, position at which start matching
     * @param: nth_occurrence: long, the occurrence pattern that to be extracted. default value to be extracted is default
     * the first occurrence pattern
     * @param: return_option: int, the value of return_option is optional, the value includes 0 and 1, 0 means it returns
     * the start position of substring, 1 means to return the end position of the substring.
     * default value is 0
     * @return: long, position index
     */
    public static Long REGEXP_INSTR(String source, String pattern, Long start_position, Long nth_occurrence,
            Long return_option) {

        if (pattern == null || source == null) {
            return null;
        }

        if (pattern.length() == 0) {
            throw new IllegalArgumentException("pattern cannot be empty string");
        }
        if (start_position <= 0) {
            throw new IllegalArgumentException("illegal start pos");
        }
        if (nth_occurrence <= 0) {
            throw new IllegalArgumentException("illegal nth occurrence");
        }

        if (return_option < 0 || return_option > 1) {
            throw new IllegalArgumentException("illegal return option");
        }

        pattern = posixCharClassToJava(pattern);

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(source);

        // find(int) resets the matcher and searches from the 0-based offset start_position - 1,
        // and each later find() moves to the next match. For source "abab", pattern "b", start 1
        // and nth 2, matches fall at offsets 1 and 3, giving 4. A start_position beyond source
        // length + 1 makes find throw IndexOutOfBoundsException.
        if (m.find(start_position.intValue() - 1)) {
            for (int i = 1; i < nth_occurrence; i++) {
                if (!m.find()) {
                    return null;
                }
            }
            // Matcher offsets are 0-based, so both options add 1. For the "b" at offset 3 of
            // "abab", option 0 gives 4; end() is the exclusive offset 4, so option 1 gives 5.
            if (return_option == 0) {
                return (long) m.start() + 1;
            } else {
                // because start with 0
                return (long) m.end() + 1;
            }
        } else {
            return null;
        }
    }

    /**
     * These overloads fill in the defaults: start_position 1, nth_occurrence 1 and return_option
     * 0.
     */
    public static Long REGEXP_INSTR(String source, String pattern, Long start_position, Long nth_occurrence) {
        return REGEXP_INSTR(source, pattern, start_position, nth_occurrence, 0L);
    }

    public static Long REGEXP_INSTR(String source, String pattern, Long start_position) {
        return REGEXP_INSTR(source, pattern, start_position, 1L, 0L);
    }

    public static Long REGEXP_INSTR(String source, String pattern) {
        return REGEXP_INSTR(source, pattern, 1L, 1L, 0L);
    }

    /**
     * @param: source: String
     * @param: pattern: String, regular expression
     * @param: replace String: String
     * @param: occurrence: Long, the occurrence pattern that to be replaced. default value is 0
     * If the value is 0, replace all the matching pattern.
     * @return:String
     */
    public static String REGEXP_REPLACE(String source, String pattern, String replace_String, Long occurrence) {
        if (source == null || pattern == null || occurrence == null) {
            return null;
        }

        // Here an empty pattern or a negative occurrence gives null, while the other regexp
        // functions throw IllegalArgumentException for an empty pattern.
        if (pattern.length() == 0 || occurrence < 0) {
            return null;
        }

        pattern = posixCharClassToJava(pattern);

        try {
            if (occurrence == 0) {
                /**
                 * When occurrence is 0, all matching sub-strings should be replaced and there is no need to match more
                 * than once in a loop.
                 */
                Pattern p = Pattern.compile(pattern);
                Matcher m = p.matcher(source);
                return m.replaceAll(replace_String);
            } else {
                Pattern p = Pattern.compile(pattern);
                Matcher m = p.matcher(source);
                long matchCount = 0;
                // Advances the matcher to the occurrence-th match. If fewer matches exist,
                // matchCount stops short and the source is returned unchanged.
                while (matchCount < occurrence && m.find()) {
                    matchCount++;
                }
                if (matchCount != (long) occurrence) {
                    return source;
                }
                // Keeps the text before that match and runs replaceFirst on the rest, so the first
                // match in the remainder is replaced. For "aXbXc", pattern "X", replacement "-"
                // and occurrence 2, the second match starts at 3, giving "aXb" + "-c" = "aXb-c".
                int start = m.start();
                m.end();
                if (start == 0) {
                    return source.replaceFirst(pattern, replace_String);
                } else {
                    return source.substring(0, start) + source.substring(start)
                            .replaceFirst(pattern, replace_String);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            return source;
        }
    }

    public static String REGEXP_REPLACE(String source, String pattern, String replacement) {
        if (source == null || pattern == null || replacement == null) {
            return null;
        }

        // The replacement string is parsed for $ group references and backslash escapes by
        // appendReplacement.
        pattern = posixCharClassToJava(pattern);
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(source);

        StringBuffer sb = new StringBuffer();
        // appendReplacement copies the text up to each match and then the expanded replacement,
        // and appendTail adds what follows the last match. Every match is replaced, and with no
        // match the result equals source.
        while (m.find()) {
            m.appendReplacement(sb, replacement);
        }
        m.appendTail(sb);

        return sb.toString();
    }

    /**
     * @param: source: String, string
     * @param: pattern: String, regular expression
     * @param: start_ position: long, default value is 1, to set start position of finding substring
     * @param: nth_occurrence: long, the occurrence pattern that to be extracted. default value is 1
     * @return: String
     */
    public static String REGEXP_SUBSTR(String source, String pattern, Long start_position, Long nth_occurrence) {
        // These argument checks run before the null check on source and pattern, so a
        // start_position or nth_occurrence below 1 throws even when source is null.
        if (start_position.intValue() < 1) {
            throw new IllegalArgumentException("wrong start pos");
        }

        if (nth_occurrence.intValue() < 1) {

            throw new IllegalArgumentException("wrong occurrence");
        }

        if (source == null || pattern == null) {
            return null;
        }

        if (pattern.length() == 0) {
            throw new IllegalArgumentException("pattern cannot be empty string");
        }

        pattern = posixCharClassToJava(pattern);

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(source);

        // Searches the same way as REGEXP_INSTR but returns the matched text. For "a1b22c333" with
        // pattern "[0-9]+" and nth 2, the result is "22".
        if (m.find(start_position.intValue() - 1)) {
            for (int i = 1; i < nth_occurrence; i++) {
                if (!m.find()) {
                    return null;
                }
            }
            return source.substring(m.start(), m.end());
        } else {
            return null;
        }
    }

    /**
     * Defaults: start_position 1 and nth_occurrence 1.
     */
    public static String REGEXP_SUBSTR(String source, String pattern, Long start_position) {
        return REGEXP_SUBSTR(source, pattern, start_position, 1L);
    }

    public static String REGEXP_SUBSTR(String source, String pattern) {
        return REGEXP_SUBSTR(source, pattern, 1L, 1L);
    }

    /**
     * @param: source: String, string
     * @param: pattern: String, regular expression
     * @param: start_ position: long, default value is 1, to set position of start matching
     * @return: long, the count of matched patterns in a string.
     */
    public static Long REGEXP_COUNT(String source, String pattern, Long start_position) {
        if (source == null || pattern == null || start_position == null) {
            return null;
        }

        if (start_position.intValue() < 1) {
            throw new IllegalArgumentException("wrong start pos");
        }

        if (pattern.length() == 0) {
            throw new IllegalArgumentException("pattern cannot be empty string");
        }

        pattern = posixCharClassToJava(pattern);

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(source);
        // Counts non-overlapping matches from offset start_position - 1 onward. "aaaa" with
        // pattern "aa" gives 2 from start 1 and 1 from start 2, because after the match at offset
        // 1 only a single "a" is left.
        if (m.find(start_position.intValue() - 1)) {
            int count = 1;
            while (m.find()) {
                count++;
            }
            return (long) count;
        }

        return 0L;
    }

    public static Long REGEXP_COUNT(String source, String pattern) {
        return REGEXP_COUNT(source, pattern, 1L);
    }

    /**
     * Parses structTypeStr, which must describe a struct, or the cast throws. fieldValues are
     * taken in field order; their count and types are not checked against the parsed type.
     */
    public static Struct STRUCT(String structTypeStr, Object... fieldValues) {
        StructTypeInfo structTypeInfo = (StructTypeInfo) TypeInfoParser.getTypeInfoFromTypeString(structTypeStr);
        LocalRunStructTypeInfo localTypeInfo = new LocalRunStructTypeInfo(structTypeInfo.getFieldNames(), structTypeInfo
                .getFieldTypeInfos().stream().map(type -> type.toString())
                .collect(Collectors.toList()));
        List<Object> fieldValueList = new ArrayList<>();
        for (int i = 0; i < fieldValues.length; i += 1) {
            fieldValueList.add(fieldValues[i]);
        }
        return new LocalRunStruct(localTypeInfo, fieldValueList);
    }

    /**
     * fieldValues alternates names and values, and only the values at odd indexes are kept; field
     * names come from structTypeStr, not from the passed names. For example, arguments ("a", 1,
     * "b", 2) give the values [1, 2].
     */
    public static Struct NAMED_STRUCT(String structTypeStr, Object... fieldValues) {
        StructTypeInfo structTypeInfo = (StructTypeInfo) TypeInfoParser.getTypeInfoFromTypeString(structTypeStr);
        LocalRunStructTypeInfo localTypeInfo = new LocalRunStructTypeInfo(structTypeInfo.getFieldNames(), structTypeInfo
                .getFieldTypeInfos().stream().map(type -> type.toString())
                .collect(Collectors.toList()));
        List<Object> fieldValueList = new ArrayList<>();
        for (int i = 0; i < fieldValues.length; i += 2) {
            fieldValueList.add(fieldValues[i + 1]);
        }
        return new LocalRunStruct(localTypeInfo, fieldValueList);
    }

    /**
     * Rebuilds a struct tree against structTypeInfo. Each Struct element is replaced in objects,
     * through set, by a LocalRunStruct built recursively from the field type at the same index, so
     * every nested level carries names and types from the type string. The value at each index
     * must be a struct whenever the matching field type is one.
     */
    private static LocalRunStruct enforceStructMeta(StructTypeInfo structTypeInfo, List<Object> objects) {
        for (int i = 0; i < objects.size(); i += 1) {
            if (objects.get(i) instanceof Struct) {
                StructTypeInfo subTypeInfo = (StructTypeInfo) structTypeInfo.getFieldTypeInfos().get(i);
                Struct subStruct = (Struct) objects.get(i);
                objects.set(i, enforceStructMeta(subTypeInfo, subStruct.getFieldValues()));
            }
        }
        LocalRunStructTypeInfo retTypeInfo = new LocalRunStructTypeInfo(structTypeInfo.getFieldNames(), structTypeInfo
                .getFieldTypeInfos().stream().map(type -> type.toString()).collect(Collectors.toList()));
        return new LocalRunStruct(retTypeInfo, objects);
    }

    /**
     * Only the metadata changes. Values are kept as they are and matched to the new fields by
     * position.
     */
    public static Struct TOSTRUCT(String structTypeStr, Struct input) {
        StructTypeInfo structTypeInfo = (StructTypeInfo) TypeInfoParser.getTypeInfoFromTypeString(structTypeStr);
        return enforceStructMeta(structTypeInfo, input.getFieldValues());
    }

    /**
     * The varargs form copies its arguments into a list and defers to the List overload.
     */
    public static String CONCAT_WS(String sep, String... args) {
        List<Object> eles = new ArrayList<>();
        for (String arg : args) {
            eles.add(arg);
        }
        return CONCAT_WS(sep, eles);
    }

    /**
     * Null elements are skipped without a separator: sep "-" with ("a", null, "b") gives "a-b". A
     * null sep gives null, an empty list gives "", and each non-null element must be a String for
     * the cast.
     */
    public static String CONCAT_WS(String sep, List<?> args) {
        if (sep == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (int i = 0; i < args.size(); i++) {
            Object value = args.get(i);
            if (value != null) {
                if (first) {
                    first = false;
                } else {
                    buf.append(sep);
                }
                buf.append((String) value);
            }
        }
        return buf.toString();
    }

    public static String SOUNDEX(String word) {
        Soundex soundex = new Soundex();
        // Uses the Apache Commons Codec Soundex encoder, which maps "Robert" to "R163".
        return soundex.encode(word);
    }

    @Deprecated
    public static Double DIVIDE(Object obj1, Object obj2) {
        double val1 = LocalRunUtils.getNumericValue(obj1);
        double val2 = LocalRunUtils.getNumericValue(obj2);
        // Division is on doubles, so a zero divisor gives Infinity or NaN rather than an
        // exception.
        return val1 / val2;
    }

    public static List<String> SPLIT(String str, String pat) {
        // A pattern of exactly "|" is rejected, and this check runs before the null checks.
        if (pat != null && pat.equals("|")) {
            throw new IllegalArgumentException("pattern cannot be '|'");
        }
        if (str == null || pat == null) {
            return null;
        }
        pat = posixCharClassToJava(pat);
        List<String> result = new ArrayList<>();
        // String.split drops trailing empty strings, so "a,b,," with "," gives [a, b].
        for (String s : str.split(pat)) {
            result.add(s);
        }
        return result;
    }

    public static String UNIQUE_ID() {
        // getAndIncrement makes concurrent calls get distinct numbers, and the unsigned rendering
        // keeps the printed number non-negative even after the counter passes Long.MAX_VALUE.
        return UNIQUE_ID_SEED + '_' + Long.toUnsignedString(uniqueIdSeqNo.getAndIncrement());
    }

    public static <T extends Number> Double TODOUBLE(T input){
        if(input == null){
            return null;
        }
        // Widens through doubleValue, so a Long above 2^53 can lose precision.
        return new Double(input.doubleValue());
    }

    public static Double TODOUBLE(String str) {
        if (str == null) {
            return null;
        }
        // Parsing is left to builtInConverters, and its null result for text it cannot convert is
        // turned into an IllegalArgumentException.
        Double ret = builtInConverters.TO_DOUBLE(str);
        if (ret == null) {
            throw new IllegalArgumentException("Failed to convert " + str + " to double");
        }
        return ret;
    }

    public static <T extends Number> Long TOBIGINT(T src) {
        if (src == null) {
            return null;
        }
        // A Double argument resolves to the more specific Double overload. Any other Number goes
        // through its String.valueOf text, so it follows the String overload's parsing and
        // exceptions.
        return TOBIGINT(String.valueOf(src));
    }

    public static Long TOBIGINT(Double input) {
        if (input == null) {
            return null;
        }
        // longValue truncates toward zero: 3.9 gives 3, -3.9 gives -3 and NaN gives 0.
        return input.longValue();
    }



    public static Long TOBIGINT(String str) {
        if (str == null) {
            return null;
        }
        Long ret = builtInConverters.TO_BIGINT(str);
        if (ret == null) {
            throw new IllegalArgumentException("Failed to convert " + str + " to bigint");
        }
        return ret;
    }

    public static <T extends Number> Integer TOINT(T src) {
        // Works like the generic TOBIGINT: any Number other than Double is converted through its
        // text by the String overload.
        return src == null ? null : TOINT(String.valueOf(src));
    }

    public static Integer TOINT(Double input) {
        if (input == null) {
            return null;
        }
        // intValue truncates toward zero and saturates, so 3.9 gives 3 and 1e10 gives
        // Integer.MAX_VALUE.
        return input.intValue();
    }

    public static Integer TOINT(String str) {
        if (str == null) {
            return null;
        }
        Integer ret = builtInConverters.TO_INT(str);
        if (ret == null) {
            throw new IllegalArgumentException("Failed to convert " + str + " to int");
        }
        return ret;
    }
}
