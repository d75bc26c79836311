/*
 * Fail-fast exception type that only passes its message to FailFastException.
 */
package com.aliyun.odps.lot.cbo.expr;

import com.aliyun.odps.lot.cbo.FailFastException;

public class JNIEvaluationException extends FailFastException {
    public JNIEvaluationException(String msg) {
        super(msg);
    }
}
