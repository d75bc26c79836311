/*
 * Parameter that accepts only Integer values; any other type throws before the base setValue runs.
 */
package com.aliyun.odps.xlib.graphlab;

class IntParameter extends Parameter {
    final void setValue(Object value) throws Exception {
        if (value instanceof Integer) {
            super.setValue(value);
        } else {
            throw new Exception("value must be integer");
        }
    }
}
