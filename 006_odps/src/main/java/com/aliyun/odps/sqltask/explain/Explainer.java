/*
 * Common interface for turning a compiled data task into explain text; getExplainer picks the
 * implementation from the parse mode.
 */
package com.aliyun.odps.sqltask.explain;

import com.aliyun.odps.compiler.OdpsDataTask;
import com.aliyun.odps.compiler.ParseMode;

public interface Explainer {
    String explain();

    static Explainer getExplainer(OdpsDataTask dataTask, ParseMode mode) {
        // Only EXPLAIN and EXPLAIN_EXTENDED are accepted; any other mode throws.
        if (mode == ParseMode.EXPLAIN)
            return new DefaultExplainer(dataTask);
        else if (mode == ParseMode.EXPLAIN_EXTENDED)
            return new ExtendedExplainer(dataTask);
        else
            throw new RuntimeException("Invalid Explainer type " + mode.toString());
    }
}
