/*
 * Adapts a user Aggregator to the JavaAggregationEvaluator interface by passing iterate, merge and
 * terminate straight to the wrapped instance with Writable buffers. A UDFException from any
 * forwarded call is printed and not rethrown. After such a failure iterate and merge leave the
 * buffer as the aggregator left it, and terminate returns null. terminatePartial hands back the
 * same buffer unchanged.
 */
package com.aliyun.odps.sqltask.localrun.operation.util.aggregate;

import com.aliyun.odps.compiler.function.JavaAggregationEvaluator;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.udf.Aggregator;
import com.aliyun.odps.udf.UDFException;

public class LocalUDAFAggregationEvaluator extends JavaAggregationEvaluator<Object, Writable, Writable> {

    private Aggregator instance;
    private String     funcName;

    /**
     * A single logger shared by all instances, created once when the class loads.
     */
    public static Logger logger;

    static {
        logger = ConsoleLogger.createLogger();
    }

    public LocalUDAFAggregationEvaluator(Aggregator instance, String funcName) {
        this.instance = instance;
        this.funcName = funcName;
    }

    @Override
    public Writable terminatePartial(Writable buffer) {
        return buffer;
    }

    @Override
    public void merge(Writable buffer, Writable partial) {
        try {
            instance.merge(buffer, partial);
        } catch (UDFException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object terminate(Writable buffer) {
        try {
            return instance.terminate(buffer);
        } catch (UDFException e) {
           e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the other methods this is not an override; args carries one Writable per function
     * argument, and LocalUDAFWrapper passes a one-element array.
     */
    public void iterate(Writable buffer, Writable[] args) {
        try {
            instance.iterate(buffer, args);
        } catch (UDFException e) {
            e.printStackTrace();
        }
    }
}
