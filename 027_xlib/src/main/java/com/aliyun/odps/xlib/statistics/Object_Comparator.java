/*
 * Orders values for sorting, using a declared value class when one is given and otherwise the
 * runtime classes of each pair. Same-class numbers and strings use their natural order, a Long
 * against a Double compares as doubles, and any other pair compares by string form.
 */
package com.aliyun.odps.xlib.statistics;

import java.util.Comparator;

/**
 * This class is used to help sort a list
 * 
 * 
 */
class Object_Comparator implements Comparator {

	/**
	 * Declared class of the values; null, or a class not listed in compare, sends compare to the
	 * runtime checks.
	 */
	Class type;

	public Object_Comparator(Class type) {
		this.type = type;
	}

	/**
	 * In the string fallback, Integer 10 against Long 9 compares "10" with "9" and sorts 10 first;
	 * a null there becomes "null".
	 */
	public int compare(Object firstObj, Object secondObj) {
		// With a declared class both arguments are cast to it, so a value of another class throws
		// ClassCastException and a null first argument throws NullPointerException.
		if (type != null) {
			if (type == String.class)
				return ((String) firstObj).compareTo((String) secondObj);
			else if (type == Double.class)
				return ((Double) firstObj).compareTo((Double) secondObj);
			else if (type == Float.class)
				return ((Float) firstObj).compareTo((Float) secondObj);
			else if (type == Long.class)
				return ((Long) firstObj).compareTo((Long) secondObj);
			else if (type == Integer.class)
				return ((Integer) firstObj).compareTo((Integer) secondObj);
			else if (type == Short.class)
				return ((Short) firstObj).compareTo((Short) secondObj);
			else if (type == Byte.class)
				return ((Byte) firstObj).compareTo((Byte) secondObj);
		}

		// no matching declared type: decide by the runtime types of the values
		if (firstObj instanceof String && secondObj instanceof String)
			return ((String) firstObj).compareTo((String) secondObj);
		else if (firstObj instanceof Double && secondObj instanceof Double)
			return ((Double) firstObj).compareTo((Double) secondObj);
		else if (firstObj instanceof Float && secondObj instanceof Float)
			return ((Float) firstObj).compareTo((Float) secondObj);
		else if (firstObj instanceof Long && secondObj instanceof Long)
			return ((Long) firstObj).compareTo((Long) secondObj);
		else if (firstObj instanceof Integer && secondObj instanceof Integer)
			return ((Integer) firstObj).compareTo((Integer) secondObj);
		else if (firstObj instanceof Short && secondObj instanceof Short)
			return ((Short) firstObj).compareTo((Short) secondObj);
		else if (firstObj instanceof Byte && secondObj instanceof Byte)
			return ((Byte) firstObj).compareTo((Byte) secondObj);
		else if (firstObj instanceof Long && secondObj instanceof Double)
			return Double.valueOf(((Long) firstObj).doubleValue())
					.compareTo((Double) secondObj);
		else if (firstObj instanceof Double && secondObj instanceof Long)
			return ((Double) firstObj).compareTo(Double
					.valueOf(((Long) secondObj).doubleValue()));
		else
			return String.valueOf(firstObj).compareTo(
					String.valueOf(secondObj));
	}
}
