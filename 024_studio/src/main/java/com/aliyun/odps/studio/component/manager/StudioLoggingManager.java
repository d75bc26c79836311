/*
 * Process-wide singleton whose getConsoleLogger returns a new ConsoleLogger on each call instead
 * of caching one.
 */
package com.aliyun.odps.studio.component.manager;

import com.aliyun.odps.compiler.ConsoleLogger;
import com.aliyun.odps.compiler.log.Logger;

public class StudioLoggingManager {

    private static final StudioLoggingManager INSTANCE = new StudioLoggingManager();

    public static StudioLoggingManager getInstance() {
        return INSTANCE;
    }

    private StudioLoggingManager() {

    }

    public Logger getConsoleLogger() {
        return new ConsoleLogger();
    }
}
