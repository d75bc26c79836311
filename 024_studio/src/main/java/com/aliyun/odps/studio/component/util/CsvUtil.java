package com.aliyun.odps.studio.component.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;

/**
 * CSV text with comma separators and double-quote quoting; an instance reads a text line by line.
 */
public class CsvUtil {
    private final BufferedReader reader;

    public CsvUtil(String text) {
        // A null text throws here.
        reader = new BufferedReader(new StringReader(text));
    }

    /**
     * The next line of the text, or null after the last.
     */
    public String readLine() throws IOException {
        // The line end is stripped; "\n", "\r" and "\r\n" all end a line.
        return reader.readLine();
    }

    /**
     * One CSV line, without line end, of the values; values holding a separator, quote or line
     * break are quoted.
     */
    public static String toCSVLine(List<String> values) {
        StringWriter out = new StringWriter();
        // An empty list gives "".
        CsvWriter writer = new CsvWriter(out, ',');
        try {
            for (String value : values) {
                // Null is written as empty, so null and "" read back the same.
                writer.write(value == null ? "" : value);
            }
        } catch (IOException e) {
            // a string writer doesn't fail
            throw new UncheckedIOException(e);
        }
        writer.flush();
        writer.close();
        return out.toString();
    }

    /**
     * The values of one CSV line; none for a blank line.
     */
    public static ArrayList<String> fromCSVLinetoArray(String line) throws IOException {
        ArrayList<String> values = new ArrayList<>();
        // A blank line gives an empty list, not one empty value.
        if (StringUtil.isBlank(line)) {
            return values;
        }
        CsvReader csvReader = new CsvReader(new StringReader(line), ',');
        try {
            // Only the first record is read; anything after an unquoted line break is ignored.
            if (csvReader.readRecord()) {
                values.addAll(Arrays.asList(csvReader.getValues()));
            }
        } finally {
            csvReader.close();
        }
        return values;
    }

    /**
     * The values of one CSV line as the given number of columns: missing ones are empty, extra
     * ones are dropped.
     */
    public static String[] fromCSVLine(String line, int columnCount) throws IOException {
        String[] row = new String[columnCount];
        Arrays.fill(row, "");
        ArrayList<String> values = fromCSVLinetoArray(line);
        // For example, with 3 columns "a,b" gives ["a","b",""], and "a,b,c,d" gives ["a","b","c"].
        for (int i = 0; i < Math.min(columnCount, values.size()); i++) {
            row[i] = values.get(i);
        }
        return row;
    }

    /**
     * Every record of the CSV text, header included, as its values.
     */
    public static ArrayList<String[]> csvParser(String text) throws IOException {
        ArrayList<String[]> records = new ArrayList<>();
        CsvReader reader = new CsvReader(new StringReader(text), ',');
        try {
            // There is no header handling: the first record comes back like any other.
            while (reader.readRecord()) {
                records.add(reader.getValues());
            }
        } finally {
            reader.close();
        }
        return records;
    }
}
