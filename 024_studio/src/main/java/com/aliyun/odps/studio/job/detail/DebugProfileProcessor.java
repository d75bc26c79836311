/*
 * Converts the four time fields of a DebugProfileItem while fastjson parses it. fastjson hands
 * this processor the keys it could not map to a property, and each recognised key is turned from a
 * raw Long into a formatted date string through TimeUtil.
 */
package com.aliyun.odps.studio.job.detail;

import com.alibaba.fastjson.parser.deserializer.ExtraProcessor;
import com.aliyun.odps.studio.component.util.TimeUtil;

public class DebugProfileProcessor implements ExtraProcessor {

    @Override
    public void processExtra(Object originObject, String key, Object value) {
        if (originObject instanceof DebugProfileItem) {
            // Each branch casts the value to Long, so a non-numeric value throws
            // ClassCastException. Dividing by 1,000,000 turns, for example, 1,600,000,000,000,000
            // into 1,600,000,000 before formatting. Keys other than these four, and objects that
            // are not DebugProfileItem, are ignored.
            if ("StartTime".equals(key)) {
                ((DebugProfileItem) originObject).setStartTime(TimeUtil.timeStamp2formattedDate((Long)value / 1000000));
            } else if ("EndTime".equals(key)) {
                ((DebugProfileItem) originObject).setEndTime(TimeUtil.timeStamp2formattedDate((Long)value / 1000000));
            } else if ("MaxTime".equals(key)) {
                ((DebugProfileItem) originObject).setMaxTime(TimeUtil.timeStamp2formattedDate((Long)value / 1000000));
            } else if ("MinTime".equals(key)) {
                ((DebugProfileItem) originObject).setMinTime(TimeUtil.timeStamp2formattedDate((Long)value / 1000000));
            }
        }
    }
}
