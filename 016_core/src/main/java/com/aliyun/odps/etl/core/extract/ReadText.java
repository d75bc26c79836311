/*
 * Groups lines of text from one or more files, read as one stream, into records. A record holds
 * either a fixed count of lines or as many lines as it takes for the collected text to match a
 * regex. Unread lines stay in the reader between calls, so each call picks up where the last one
 * ended.
 */
package com.aliyun.odps.etl.core.extract;

import com.aliyun.odps.etl.core.api.ETLCompilationException;
import com.aliyun.odps.etl.core.api.ETLRuntimeException;
import com.aliyun.odps.etl.core.api.Extractable;
import com.aliyun.odps.etl.core.api.Record;
import com.aliyun.odps.etl.core.utils.FileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

public class ReadText implements Extractable {
    private final BufferedReader lineReader;
    private final int fixedNumLines;
    private final String regex;

    /**
     * Without a regex and with a count of one, every line becomes its own record.
     */
    public ReadText(List<String> paths, String charset) {
        this(paths, null, 1, charset);
    }

    public ReadText(List<String> paths, String regex, int fixedNumLines, String charset) {
        if (paths.size() == 0) {
            throw new ETLCompilationException("No file specifed");
        }

        this.regex = regex;
        this.fixedNumLines = fixedNumLines;

        try {
            InputStream in = FileUtil.InputStreamFromFilenames(paths);
            Reader reader = new InputStreamReader(in, charset);
            this.lineReader = new BufferedReader(reader);
        } catch (IOException e) {
            throw new ETLCompilationException(e.getMessage());
        }
    }

    @Override
    public Record extractRecord() {
        try {
            String line;
            String multiLine = "";
            int cnt = 0;
            while((line = lineReader.readLine()) != null ) {
                // Each line is added back with its newline, and String.matches needs the regex to
                // match the whole collected text, newlines included.
                multiLine += line + '\n';
                cnt ++;

                if (regex == null) {
                    // With fixedNumLines 3, the third line read completes the record; a value of 0
                    // or less completes it on the first line.
                    if (cnt >= fixedNumLines) {
                        Record record = new Record();
                        // Splitting on newlines gives one field per collected line, in file order;
                        // split drops trailing empty strings, so blank final lines vanish.
                        Object[] fields = multiLine.split("\\n");
                        record.putAll(fields);

                        return record;
                    }
                } else {
                    if (multiLine.matches(regex)) {
                        Record record = new Record();
                        Object[] fields = multiLine.split("\\n");
                        record.putAll(fields);

                        return record;
                    }
                }
            }
            // At end of input, lines already collected but not yet forming a complete record are
            // discarded and null is returned.
            return null;
        } catch (IOException e) {
            throw new ETLRuntimeException(e.getMessage(), e);
        }
    }
}
