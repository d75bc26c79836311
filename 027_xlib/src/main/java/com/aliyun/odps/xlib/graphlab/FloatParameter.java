/*
 * Parameter accepting only Float values; any other value, including a Double or null, throws.
 */
package com.aliyun.odps.xlib.graphlab;

class FloatParameter extends Parameter {
    @Override
    final void setValue(Object value) throws Exception {
        if ((value instanceof Float))
            super.setValue(value);
        else 
            throw new Exception("value must be float");
    }
}
