package com.aliyun.odps.studio.project.transfer;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.aliyun.odps.data.Binary;
import com.aliyun.odps.data.Char;
import com.aliyun.odps.data.Varchar;
import com.aliyun.odps.type.TypeInfo;

/**
 * Converts between the values of table columns and their text in data files. Dates and date-times
 * use one date format, shared by every conversion until it is set again.
 */
public class TypeConvertUtils {
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_ONLY_FORMAT = "yyyy-MM-dd";

    /**
     * volatile, so a format set on one thread is seen by conversions on others. Each conversion
     * builds its own SimpleDateFormat, since one instance must not be shared across threads.
     */
    private static volatile String dateFormat = DEFAULT_DATE_FORMAT;

    /**
     * A blank format restores {@link #DEFAULT_DATE_FORMAT}.
     */
    public static void setDateFormat(String format) {
        // The format is trimmed; null or whitespace-only text restores the default.
        dateFormat = format == null || format.trim().isEmpty() ? DEFAULT_DATE_FORMAT : format.trim();
    }

    /**
     * The text of a column value; null stays null. Dates and date-times are written in the date
     * format, binaries as UTF-8 text.
     */
    public static String toString(Object value, TypeInfo typeInfo) {
        if (value == null) {
            return null;
        }
        switch (typeInfo.getOdpsType()) {
            case DATETIME:
                // A value that is not a Date, such as text already formatted, is written as its
                // toString.
                return value instanceof Date ? new SimpleDateFormat(dateFormat).format((Date) value) : value.toString();
            case DATE:
                // DATE always uses yyyy-MM-dd; setDateFormat changes only DATETIME.
                return value instanceof Date ? new SimpleDateFormat(DATE_ONLY_FORMAT).format((Date) value)
                    : value.toString();
            case BINARY:
                // Bytes that are not valid UTF-8 come out as replacement characters.
                return value instanceof Binary ? new String(((Binary) value).data(), StandardCharsets.UTF_8)
                    : value.toString();
            default:
                return value.toString();
        }
    }

    /**
     * A column value as the plain Java value shown in a table: CHAR, VARCHAR and BINARY as their
     * text, the others as they are.
     */
    public static Object transOdpsToJava(Object value, TypeInfo typeInfo) {
        if (value == null) {
            return null;
        }
        switch (typeInfo.getOdpsType()) {
            case CHAR:
            case VARCHAR:
            case BINARY:
                // CHAR and VARCHAR become their toString; BINARY is decoded as UTF-8 text.
                return toString(value, typeInfo);
            default:
                return value;
        }
    }

    /**
     * The column value of a text. An empty text is null for every type but STRING, CHAR and
     * VARCHAR, for which it is null only with emptyAsNull.
     *
     * @throws IllegalArgumentException when the text is no value of the type
     */
    public static Object fromString(TypeInfo typeInfo, String text, boolean emptyAsNull) {
        // A null text is null for every type, whatever emptyAsNull says.
        if (text == null) {
            return null;
        }
        switch (typeInfo.getOdpsType()) {
            case STRING:
                // String types keep the text untrimmed, so "  " stays a value even with
                // emptyAsNull.
                return text.isEmpty() && emptyAsNull ? null : text;
            case CHAR:
                return text.isEmpty() && emptyAsNull ? null : new Char(text);
            case VARCHAR:
                return text.isEmpty() && emptyAsNull ? null : new Varchar(text);
            default:
                break;
        }
        // Every other type is trimmed, so whitespace-only text is null regardless of emptyAsNull.
        String value = text.trim();
        if (value.isEmpty()) {
            return null;
        }
        switch (typeInfo.getOdpsType()) {
            case BIGINT:
                // A NumberFormatException is an IllegalArgumentException, so "1.5" for BIGINT or
                // "128" for TINYINT fails as the method states.
                return Long.valueOf(value);
            case INT:
                return Integer.valueOf(value);
            case SMALLINT:
                return Short.valueOf(value);
            case TINYINT:
                return Byte.valueOf(value);
            case DOUBLE:
                // Double.valueOf and Float.valueOf also accept "NaN", "Infinity" and a trailing
                // 'd' or 'f'.
                return Double.valueOf(value);
            case FLOAT:
                return Float.valueOf(value);
            case DECIMAL:
                return new BigDecimal(value);
            case BOOLEAN:
                // Boolean.valueOf alone would read any other text as false.
                if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                    return Boolean.valueOf(value);
                }
                throw new IllegalArgumentException("Not a boolean: " + value);
            case DATETIME:
                return parseDate(value, dateFormat);
            case DATE:
                return new java.sql.Date(parseDate(value, DATE_ONLY_FORMAT).getTime());
            case TIMESTAMP:
                // Timestamps need the yyyy-mm-dd hh:mm:ss[.f...] form whatever the date format is.
                // Other text throws IllegalArgumentException.
                return java.sql.Timestamp.valueOf(value);
            case BINARY:
                // The bytes come from the untrimmed text, so surrounding spaces are kept.
                return new Binary(text.getBytes(StandardCharsets.UTF_8));
            default:
                throw new IllegalArgumentException("Unsupported type " + typeInfo.getTypeName());
        }
    }

    /**
     * Parses with a fresh non-lenient parser. Failure throws IllegalArgumentException naming the
     * format.
     */
    private static Date parseDate(String value, String format) {
        SimpleDateFormat parser = new SimpleDateFormat(format);
        // Without this, "2024-13-40" would roll over into a later date instead of failing. Text
        // after a matching prefix is still ignored by parse(String).
        parser.setLenient(false);
        try {
            return parser.parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date of format " + format + ": " + value, e);
        }
    }
}
