/*
 * Parameter that accepts only Long values; any other type throws before the base setValue runs.
 */
package com.aliyun.odps.xlib.graphlab;

class LongParameter extends Parameter {
    final void setValue(Object value) throws Exception {
        if (value instanceof Long) {
            super.setValue(value);
        } else {
            throw new Exception("value must be integer");
        }
    }
}
