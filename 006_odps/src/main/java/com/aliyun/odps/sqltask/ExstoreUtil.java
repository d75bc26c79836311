/*
 * Date and partition helpers for business dates. They normalise date strings to yyyyMMdd, step
 * back one day, and build a partition spec. In that spec the first partition column holds
 * label_date and each later column holds the label alone. getPartitionSpec returns the spec as a
 * string, and getExstorePartitionSpec returns it as a PartitionSpec.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Table;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExstoreUtil {
    /**
     * Expects yyyyMMdd and is true when the day digits are 01, for example 20180301. Input shorter
     * than eight characters throws StringIndexOutOfBoundsException.
     */
    public static boolean isFirstDay(String bizDate) {
        return bizDate.charAt(6) == '0' && bizDate.charAt(7) == '1';
    }

    public static String formatBizData(String bizDate) {
        // 20180101
        int length = bizDate.length();

        if (length == 10) {
            // 2018-01-01
            StringBuilder sb = new StringBuilder(bizDate);
            // Deleting index 7 before index 4 keeps index 4 in place: 2018-01-01 becomes
            // 2018-0101, then 20180101.
            sb.deleteCharAt(7);
            sb.deleteCharAt(4);

            return sb.toString();
        } else if (length == 14) {
            // precision above day should be 20180101
            return bizDate.substring(0, 8);
        } else {
            // Other lengths, including dates already in eight-character form, pass through
            // unchanged.
            return bizDate;
        }
    }

    /**
     * Input must be yyyyMMdd. The calendar handles month and year boundaries, so 20180101 gives
     * 20171231. Unparsable input is wrapped in OdpsSqlTaskException.
     */
    public static String getYesterday(String bizDate) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        try {
            Date date = f.parse(bizDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_MONTH, -1);

            return f.format(calendar.getTime());

        } catch (ParseException e) {
            throw new OdpsSqlTaskException(e);
        }
    }

    public static String getPartitionSpec(Table table, String date, String label) {
        List<Column> partitionColumns = table.getSchema().getPartitionColumns();

        // Requires at least one partition column. Example with columns ds and hh, date 20180101
        // and label x: ds=x_20180101/hh=x.
        StringBuilder partName = new StringBuilder(partitionColumns.get(0).getName() + "=" + label + "_" + date);

        for (int i = 1; i < partitionColumns.size(); i ++) {
            partName.append("/");
            partName.append(partitionColumns.get(i).getName()).append("=").append(label);
        }

        return partName.toString();
    }

    public static PartitionSpec getExstorePartitionSpec(Table table, String date, String label) {
        PartitionSpec partitionSpec = new PartitionSpec();

        List<Column> partitionColumns = table.getSchema().getPartitionColumns();
        partitionSpec.set(partitionColumns.get(0).getName(), label + "_" + date);

        for (int i = 1; i < partitionColumns.size(); i ++) {
            partitionSpec.set(partitionColumns.get(i).getName(), label);
        }

        return partitionSpec;
    }
}
