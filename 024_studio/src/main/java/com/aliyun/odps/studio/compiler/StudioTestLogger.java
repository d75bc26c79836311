/*
 * Single in-memory logger used for test runs; a logged group is stored as its separate items.
 */
package com.aliyun.odps.studio.compiler;

import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class StudioTestLogger implements Logger {

    private static StudioTestLogger instance = new StudioTestLogger();

    public static StudioTestLogger getLoggerInstance() {
        // Clearing on each fetch means every caller starts from an empty list, which is shared
        // with any earlier holder of the instance.
        instance.items.clear();
        return instance;
    }

    private List<LogItem> items = new ArrayList<>();

    private StudioTestLogger() {
    }

    @Override
    public void log(LogItem item) {
        items.add(item);
    }

    @Override
    public void log(LogItemGroup group) {
        for (LogItem item : group.getItems()) {
            log(item);
        }
    }
}
