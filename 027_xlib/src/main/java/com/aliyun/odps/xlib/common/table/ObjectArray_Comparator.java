/*
 * Orders rows held as Object arrays by a chosen list of column positions, for use as a Comparator
 * when sorting. The constructor checks that each position is valid for the column-type array and
 * that positions and order factors pair up, then keeps copies of all three arrays. compare walks
 * the positions in turn, casts both cells to the column's declared wrapper type, and returns the
 * first non-zero result multiplied by that position's order factor.
 */
package com.aliyun.odps.xlib.common.table;

import java.util.Comparator;

/**
 * 元素为Object数组（列）的比较器
 * 
 */
class ObjectArray_Comparator implements Comparator {
	Class[] colTypes;
	int[] idxCompare;
	/**
	 * One factor per compared position, and each result is multiplied by it: "a" vs "b" gives -1,
	 * and a factor of -1 turns that into 1, so "a" sorts after "b".
	 */
	int[] compareOrder;

	public ObjectArray_Comparator(int[] idx, Class[] colTps, int[] order)
			throws Exception {
		int n = colTps.length;
		for (int i = 0; i < idx.length; i++)
			if (idx[i] < 0 || idx[i] >= n)
				throw new Exception("Not Valid idxCompare!");

		if (idx.length != order.length)
			throw new Exception("Not valid input");

		idxCompare = idx.clone();
		colTypes = colTps.clone();
		compareOrder = order.clone();
	}

	public int compare(Object o1, Object o2) {
		Object[] a = (Object[]) o1;
		Object[] b = (Object[]) o2;
		int k, idx;
		Class type;

		if (a.length != b.length) {
			try {
				throw new Exception(
						"Not valid input for record compare function");
			} catch (Exception ex) {
			}
		}
		// Columns whose type is not one of the seven handled wrappers are passed over, so rows
		// that are equal on every handled column compare as 0; a null cell in a compared column
		// makes compareTo throw NullPointerException.
		for (int i = 0; i < idxCompare.length; i++) {
			idx = idxCompare[i];
			type = colTypes[idx];
			if (type == String.class) {
				k = ((String) a[idx]).compareTo((String) b[idx]);
				if (k != 0)
					return k * compareOrder[i];

				continue;
			}

			if (type == Double.class) {
				k = ((Double) a[idx]).compareTo((Double) b[idx]);
				if (k != 0)
					return k * compareOrder[i];

				continue;
			}

			if (type == Float.class) {
				k = ((Float) a[idx]).compareTo((Float) b[idx]);
				if (k != 0)
					return k * compareOrder[i];

				continue;
			}

			if (type == Long.class) {
				k = ((Long) a[idx]).compareTo((Long) b[idx]);
				if (k != 0)
					return k * compareOrder[i];

				continue;
			}

			if (type == Integer.class) {
				k = ((Integer) a[idx]).compareTo((Integer) b[idx]);
				if (k != 0)
					return k * compareOrder[i];

				continue;
			}

			if (type == Short.class) {
				k = ((Short) a[idx]).compareTo((Short) b[idx]);
				if (k != 0)
					return k * compareOrder[i];

				continue;
			}

			if (type == Byte.class) {
				k = ((Byte) a[idx]).compareTo((Byte) b[idx]);
				if (k != 0)
					return k * compareOrder[i];

				continue;
			}
		}

		return 0;
	}

}
