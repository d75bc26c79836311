/*
 * Native string-to-string evaluate method, backed by two libraries loaded at class initialization.
 */
package com.aliyun.odps.lot.cbo.expr;

public class JNIEvaluator {

    static {
        System.loadLibrary("planner_hack_erpc");
        System.loadLibrary("planner_expr_evaluator");
    }

    static native String evaluate(String expression);

}
