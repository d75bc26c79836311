/*
 * Error-level compiler exception for task results that cannot be refilled; its message comes from
 * a bundle key.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.LogLevel;

/**
 * <任务结果回填异常>
 **/
class TaskRefillError extends CompilerException {
    TaskRefillError(ParseTreeInfo pt, String bundleKey, Object... params) {
        super(LogLevel.ERROR, pt, bundleKey, params);
    }
}
