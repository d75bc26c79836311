/*
 * Hooks into fastjson parsing of profiling data. For keys that are not bound to a regular
 * property, it converts four time keys on a DebugProfileItem into formatted date strings.
 */
package com.aliyun.odps.studio.job.info;

import com.alibaba.fastjson.parser.deserializer.ExtraProcessor;
import com.aliyun.odps.studio.component.util.TimeUtil;

public class DebugProfileProcessor implements ExtraProcessor {
    @SuppressWarnings("unused")
    @Override
    public void processExtra(Object object, String key, Object value) {
        if (object instanceof DebugProfileItem) {
            // Each raw value is divided by 1,000,000 before formatting, e.g. 1,500,000,000 becomes
            // 1500. The four keys share this conversion, and any other key or target object is
            // ignored.
            if ("StartTime".equals(key)) {
                ((DebugProfileItem) object).setStartTime(TimeUtil.timeStamp2formattedDate(((Long) value) / 1000000));
            }

            else if ("EndTime".equals(key)) {
                ((DebugProfileItem) object).setEndTime(TimeUtil.timeStamp2formattedDate(((Long) value) / 1000000));
            }

            else if ("MaxTime".equals(key)) {
                ((DebugProfileItem) object).setMaxTime(TimeUtil.timeStamp2formattedDate(((Long) value) / 1000000));
            }

            else if ("MinTime".equals(key)) {
                ((DebugProfileItem) object).setMinTime(TimeUtil.timeStamp2formattedDate(((Long) value) / 1000000));
            }
        }
    }
}
