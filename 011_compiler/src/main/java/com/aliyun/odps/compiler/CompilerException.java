/*
 * Base for compiler errors that carry one or more log items, so that the exception can be handed
 * to a logger as a whole group. The position-based constructor builds a single error item from the
 * parse tree's start and end positions and tags it with the concrete subclass's simple name; the
 * other constructor takes an array already prepared.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.CompilerLogItem;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.LogLevel;

import java.util.Arrays;

public abstract class CompilerException extends RuntimeException implements LogItemGroup {

    LogItem[] items;

    CompilerException(LogLevel level, ParseTreeInfo pt, String key, Object... params) {
        // getClass() gives the runtime subclass, so a ConstantFoldingError item is tagged
        // "ConstantFoldingError".
        LogItem item = new CompilerLogItem(level, pt.pos(), pt.endPos(), getClass().getSimpleName(), key, params);
        this.items = new LogItem[]{item};
    }

    protected CompilerException(LogItem[] items) {
        this.items = items;
    }

    @Override
    public String getMessage() {
        // The message has one line per item, each followed by a newline, including the last.
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            buf.append(items[i]).append('\n');
        }
        return buf.toString();
    }
    @Override
    public String toString() {
        return "CompilerException{" +
                "items=" + Arrays.toString(items) +
                '}';
    }

    @Override
    public LogItem[] getItems() {
        return items;
    }

}
