/*
 * Reads the "pk" column of ODPS records as a string or a long. The constructor inspects one sample
 * record's schema once, and later getters use that to pick the matching accessor for each record.
 */
package com.alibaba.proxima2.ce.utils;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.data.Record;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PkUtil {
    private static final Logger log = LoggerFactory.getLogger(PkUtil.class);

    private boolean pkString;

    /**
     * pkString becomes true only when a column named "pk" has type STRING. If there is no such
     * column, or it has another type, pkString stays false and the getters read "pk" as a bigint.
     */
    public PkUtil(Record record) {
        for (Column c : record.getColumns()) {
            if ("pk".equals(c.getName())) {
                if (c.getTypeInfo().getOdpsType() == OdpsType.STRING) {
                    pkString = true;
                }
                break;
            }
        }
    }

    public String getPkAsString(final Record record) {
        return pkString ? record.getString("pk") : String.valueOf(record.getBigint("pk"));
    }

    public Long getPkAsLong(final Record record) {
        // A string key is parsed, so "42" gives 42L. A non-numeric string makes Long.valueOf throw
        // NumberFormatException.
        return pkString ? Long.valueOf(record.getString("pk")) : record.getBigint("pk");
    }

    public boolean isPkString() {
        return pkString;
    }
}
