/*
 * Base builder for parameterized jobs: constructors register named Parameter objects, and callers
 * fill them through set. set rejects unregistered keys and returns this, so calls chain toward
 * run.
 */
package com.aliyun.odps.xlib.graphlab;

import java.util.HashMap;
import java.util.Map;

class App {

    /**
     * Registered parameters by key; a key absent here makes both set overloads throw.
     */
    protected Map<String, Parameter> parameters;

    public App() {
        parameters = new HashMap<String, Parameter>();
    }

    /**
     * Checking the value is left to that parameter's setValue, as FloatParameter does for Float.
     */
    public final App set(final String key, final Object value) throws Exception {
        if (!parameters.containsKey(key)) {
            throw new Exception("parameter not found");
        }
        parameters.get(key).setValue(value);
        return this;
    }

    /**
     * Fills an input table parameter field by field and marks it set, bypassing setValue; a key
     * registered with any other Parameter type throws.
     */
    public final App set(final String key, String tableName,
            String[] selectedColsName, String[] partitions) throws Exception {
        if (!parameters.containsKey(key)) {
            throw new Exception("parameter not found");
        }
        if (!(parameters.get(key) instanceof InputTableParameter)) {
            throw new Exception("parameter must be InputTableParameter");
        }
        InputTableParameter p = (InputTableParameter)(parameters.get(key));
        p.value = tableName;
        p.selectedColsName = selectedColsName;
        p.partitions = partitions;
        p.isSet = true;
        return this;
    }

    public App setExtraOptions(
            final Map<String, String> options) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * A second registration under the same key replaces the first.
     */
    protected final void registerParameter(final String key, final Parameter param) {
        parameters.put(key, param);
    }

    /**
     * Fails at this level; a job runs only through an overriding subclass.
     */
    public void run(final int n_instance, final long memLimit) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    public void run(final int n_instance, final int cpuQuota, final long memLimit)
            throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

}
