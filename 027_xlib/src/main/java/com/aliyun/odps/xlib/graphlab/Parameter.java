/*
 * Holds one untyped value with set, prefix and mandatory flags. The flag setters return the object
 * so calls chain at registration, and subclasses narrow what setValue accepts.
 */
package com.aliyun.odps.xlib.graphlab;

class Parameter {
	protected boolean isSet = false;
	protected boolean usePrefix = true;
	protected boolean mandatory = false;
	Object value;

	public final boolean isSet() {
		return isSet;
	}

	public final Parameter isSet(boolean setted) {
		this.isSet = setted;
		return this;
	}

	public final Parameter usePrefix(boolean usePrefix) {
		this.usePrefix = usePrefix;
		return this;
	}

	public final Parameter mandatory(boolean mandatory) {
		this.mandatory = mandatory;
		return this;
	}

	void setValue(Object value) throws Exception {
		this.value = value;
		this.isSet = true;
	}

	final Object getValue() {
		return value;
	}

	/**
	 * Goes through the overridable setValue, so a subclass's type check also applies to defaults.
	 */
	final Parameter setDefault(Object value) throws Exception {
		setValue(value);
		isSet(true);
		return this;
	}

	/**
	 * An unset parameter holds null here, so this throws NullPointerException.
	 */
	final String getString() {
		return value.toString();
	}
}
