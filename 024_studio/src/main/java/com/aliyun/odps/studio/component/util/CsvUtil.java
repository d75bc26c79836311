package com.aliyun.odps.studio.component.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;

/**
 * CSV text with comma separators and double-quote quoting.
 */
public class CsvUtil {
    /**
     * One CSV line, without line end, of the values; values holding a separator, quote or line
     * break are quoted.
     */
    public static String toCSVLine(List<String> values) throws IOException {
        StringWriter out = new StringWriter();
        CsvWriter writer = new CsvWriter(out, ',');
        for (String value : values) {
            writer.write(value == null ? "" : value);
        }
        writer.flush();
        writer.close();
        return out.toString();
    }

    /**
     * Every record of the CSV text, header included, as its values.
     */
    public static ArrayList<String[]> csvParser(String text) throws IOException {
        ArrayList<String[]> records = new ArrayList<>();
        CsvReader reader = new CsvReader(new StringReader(text), ',');
        try {
            while (reader.readRecord()) {
                records.add(reader.getValues());
            }
        } finally {
            reader.close();
        }
        return records;
    }
}
