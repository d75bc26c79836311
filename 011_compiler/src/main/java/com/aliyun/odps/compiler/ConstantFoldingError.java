/*
 * Error-level compiler exception for constant folding, placed at the given parse tree node's
 * position.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.LogLevel;

class ConstantFoldingError extends CompilerException {

    ConstantFoldingError(ParseTreeInfo pt, String key, Object... params) {
        super(LogLevel.ERROR, pt, key, params);
    }
}
