/*
 * Accepts only String values; anything else, null included, makes setValue throw.
 */
package com.aliyun.odps.xlib.graphlab;

class StringParameter extends Parameter {

	@Override
	final void setValue(Object value) throws Exception {
		if (value instanceof String) {
			super.setValue(value);
		} else {
			throw new Exception("value must be string");
		}
	}

}
