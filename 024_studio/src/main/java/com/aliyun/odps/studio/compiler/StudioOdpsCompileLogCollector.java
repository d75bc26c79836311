/*
 * Logger that copies each compiler log item into a compile result, where error and fatal items
 * with a position also become syntax errors. It then forwards the same item or group to a delegate
 * logger, which is a console logger when none is given.
 */
package com.aliyun.odps.studio.compiler;

import com.aliyun.odps.compiler.CompilerException;
import com.aliyun.odps.compiler.ConsoleLogger;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.Logger;

public class StudioOdpsCompileLogCollector implements Logger {
    private StudioOdpsCompileResult compileResult;
    private Logger logger;

    public StudioOdpsCompileLogCollector(StudioOdpsCompileResult compileResult, Logger logger) {
        this.compileResult = compileResult;
        if (logger == null)
            logger = new ConsoleLogger();
        this.logger = logger;

        // Clears the result's earlier log items and syntax errors, so the result holds only the
        // logs written through this collector.
        this.compileResult.clearLogs();
    }

    @Override
    public void log(LogItem item) {
        compileResult.addCompileLogItem(item);
        logger.log(item);
    }

    @Override
    public void log(LogItemGroup group) {
        assert group instanceof CompilerException;
        for (LogItem item : group.getItems()) {
            compileResult.addCompileLogItem(item);
        }
        logger.log(group);
    }
}
