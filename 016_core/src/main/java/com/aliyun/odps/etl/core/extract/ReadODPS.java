/*
 * Reads the rows of an ODPS table, reached through a client built from a config file, and turns
 * each row into a record. The constructor hands the client to the shared Datasets helper, loads
 * the named table and opens a reader on it. extractRecord then converts one row per call and
 * returns null when the reader has no more.
 */
package com.aliyun.odps.etl.core.extract;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.etl.core.api.ETLCompilationException;
import com.aliyun.odps.etl.core.api.ETLRuntimeException;
import com.aliyun.odps.etl.core.api.Extractable;
import com.aliyun.odps.etl.core.api.Record;
import com.aliyun.odps.etl.core.data.Dataset;
import com.aliyun.odps.etl.core.data.DatasetException;
import com.aliyun.odps.etl.core.data.DatasetReader;
import com.aliyun.odps.etl.core.data.Datasets;
import com.aliyun.odps.etl.core.data.OdpsHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ReadODPS implements Extractable {
    private final String decodeCharset;
    private final boolean extractBytes;
    private final DatasetReader recordReader;


    public ReadODPS(String configFile, String odpsTable, String decodeCharset, Boolean extractBytes) {
        if( odpsTable == null ) {
            throw new ETLCompilationException("ODPS table must be given");
        }
        this.decodeCharset = decodeCharset;
        this.extractBytes = extractBytes;
        try {
            Odps odps = new OdpsHelper(configFile).getODPS();
            Datasets.init(odps);
            Dataset dataset = Datasets.load(odpsTable);
            recordReader = dataset.newReader();
        } catch (IOException e) {
            throw new ETLCompilationException(e.getMessage(), e);
        } catch (DatasetException e) {
            throw new ETLCompilationException(e.getMessage(), e);
        }

    }

    @Override
    public Record extractRecord() {
        if (!recordReader.hasNext()) {
            return null;
        }

        com.aliyun.odps.data.Record r;
        try {
            r = recordReader.next();
        } catch (DatasetException e) {
            throw new ETLRuntimeException(e.getMessage(), e);
        }
        Record record = new Record();
        for (Column c : r.getColumns()) {
            String key = c.getName();
            // A null value is stored as null for any column type, so the conversions below never
            // see null.
            if (r.get(key) == null) {
                record.put(key, null);
                continue;
            }
            switch (c.getType()) {
                // STRING columns are read as raw bytes and then either kept as bytes or decoded
                // with decodeCharset; other types are copied as the client returns them.
                case STRING:
                    if (extractBytes) {
                        record.put(key, r.getBytes(key));
                    } else {
                        try {
                            record.put(key, new String(r.getBytes(key), decodeCharset));
                        } catch (UnsupportedEncodingException e) {
                            // An unknown charset name fails only here, on the first non-null
                            // STRING value, not in the constructor.
                            throw new ETLRuntimeException("Encoding not supported: " + decodeCharset, e);
                        }
                    }
                    break;
                default:
                    record.put(key, r.get(key));
                    break;
            }
        }

        return record;
    }
}
