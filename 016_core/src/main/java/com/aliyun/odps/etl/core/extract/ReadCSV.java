/*
 * Turns delimited text from one or more files, read as one stream in the given charset, into
 * records, one row per extractRecord call. The constructor checks its arguments, opens the reader
 * and may drop a header row. Each later call reads the next row and keys its fields either by the
 * given tags or by their position.
 */
package com.aliyun.odps.etl.core.extract;

import com.aliyun.odps.etl.core.api.ETLCompilationException;
import com.aliyun.odps.etl.core.api.ETLRuntimeException;
import com.aliyun.odps.etl.core.api.Extractable;
import com.aliyun.odps.etl.core.api.Record;
import com.aliyun.odps.etl.core.utils.FileUtil;
import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class ReadCSV implements Extractable {
    private final CSVReader csvReader;
    private final String[] tags;
    private boolean trim;

    public ReadCSV(List<String> paths, String charset, String separator, String quoteChar, List<String> tags, boolean ignoreFirst, boolean trim) {
        if (paths.size() == 0) {
            throw new ETLCompilationException("No file specifed");
        }
        // CSVReader takes single characters for quote and separator, so longer or empty strings
        // are rejected rather than cut to their first character.
        if (quoteChar.length() != 1) {
            throw new ETLCompilationException("--quote takes one character only, now " + quoteChar);
        }

        if (separator.length() != 1) {
            throw new ETLCompilationException("--sep takes one character only, now " + separator);
        }

        try {
            InputStream in = FileUtil.InputStreamFromFilenames(paths);
            InputStreamReader reader = new InputStreamReader(in, charset);
            this.csvReader = new CSVReader(reader, separator.charAt(0), quoteChar.charAt(0));
            this.tags = tags.toArray(new String[tags.size()]);
            this.trim = trim;
            // The header row is read here and thrown away, so the first extractRecord call returns
            // the first data row.
            if (ignoreFirst) {
                csvReader.readNext();
            }
        }catch (IOException e) {
            throw new ETLCompilationException(e.getMessage(), e);
        }
    }

    @Override
    public Record extractRecord() {
        try {
            String[] fields = csvReader.readNext();
            // readNext gives null once the input is used up, and the null is passed on to tell the
            // caller the extract is done.
            if (fields == null) {
                return null;
            }

            Record record = new Record();
            if (tags.length > 0) {
                // Every row must have exactly as many fields as there are tags; a row with 3
                // fields under 4 tags fails on that call.
                if (tags.length != fields.length) {
                    throw new ETLRuntimeException("CSV has " + fields.length + " fields, but given " + tags.length + " tags");
                }
                for (int i = 0; i < fields.length; i++) {
                    if (trim) {
                        record.put(tags[i], fields[i].trim());
                    } else {
                        record.put(tags[i], fields[i]);
                    }
                }
            } else {
                // Without tags the keys come from the column index, so a row "a,b" becomes c0=a,
                // c1=b.
                for (int i = 0; i < fields.length; i++) {
                    if (trim) {
                        record.put("c" + i, fields[i].trim());
                    } else {
                        record.put("c" + i, fields[i]);
                    }
                }

            }
            return record;
        } catch (IOException e) {
            throw new ETLRuntimeException(e.getMessage(), e);
        }
    }
}
