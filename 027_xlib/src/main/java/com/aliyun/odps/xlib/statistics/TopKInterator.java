/*
 * Keeps the largest and smallest values seen in one pass over a column of a single numeric type,
 * then writes them as sorted arrays into a SummaryResultCol. The constructor fixes the type code
 * and builds a bounded pair of priority queues for it. Each Visit call feeds one value into both
 * queues of that pair. FinalResult then drains the queues into topItems and bottomItems, so it
 * should be called once, after every value has been visited.
 */
package com.aliyun.odps.xlib.statistics;

import java.util.Comparator;
import java.util.PriorityQueue;

class TopKInterator {
	/**
	 * Only the queue pair for dataType is built, and 'C' builds none. For numeric codes both k
	 * values must be at least 1, because PriorityQueue throws IllegalArgumentException when its
	 * initial capacity is below 1.
	 */
	public TopKInterator(char dataType, int small_k, int large_k)
			throws Exception {
		this.dataType = dataType;
		this.small_k = small_k;
		this.large_k = large_k;

		if (dataType != 'D' && dataType != 'F' && dataType != 'I'
				&& dataType != 'L' && dataType != 'S' && dataType != 'B'
				&& dataType != 'C')
			throw new Exception("dataType must be D, F I, L, S, C or B!");
		switch (dataType) {
		case 'I':
			// A sortKey of -1 reverses the order, so the _s queue keeps its largest element at the
			// head and the _l queue keeps its smallest there. Visit relies on this pairing to
			// evict the right element.
			pqInt_s = new PriorityQueue<Integer>(small_k, new IntCom(-1));
			pqInt_l = new PriorityQueue<Integer>(large_k, new IntCom(1));
			break;
		case 'L':
			pqLong_s = new PriorityQueue<Long>(small_k, new LongCom(-1));
			pqLong_l = new PriorityQueue<Long>(large_k, new LongCom(1));
			break;
		case 'F':
			pqFloat_s = new PriorityQueue<Float>(small_k, new FloatCom(-1));
			pqFloat_l = new PriorityQueue<Float>(large_k, new FloatCom(1));
			this.dataType = 'F';
			break;
		case 'D':
			pqDouble_s = new PriorityQueue<Double>(small_k, new DoubleCom(-1));
			pqDouble_l = new PriorityQueue<Double>(large_k, new DoubleCom(1));
			break;
		case 'S':
			pqShort_s = new PriorityQueue<Short>(small_k, new ShortCom(-1));
			pqShort_l = new PriorityQueue<Short>(large_k, new ShortCom(1));
			break;
		case 'B':
			pqByte_s = new PriorityQueue<Byte>(small_k, new ByteCom(-1));
			pqByte_l = new PriorityQueue<Byte>(large_k, new ByteCom(1));
			break;
		}
	}

	/**
	 * Null values are skipped without error. A boxed value is unboxed and passed to the matching
	 * primitive overload, which then checks it against dataType. Any other class throws.
	 */
	public void Visit(Object o) throws Exception {
		if (o == null)
			return;
		if (o.getClass() == String.class)
			this.Visit((String) o);
		else if (o.getClass() == Byte.class)
			this.Visit((byte) (Byte) o);
		else if (o.getClass() == Short.class)
			this.Visit((short) (Short) o);
		else if (o.getClass() == Integer.class)
			this.Visit((int) (Integer) o);
		else if (o.getClass() == Long.class)
			this.Visit((long) (Long) o);
		else if (o.getClass() == Float.class)
			this.Visit((float) (Float) o);
		else if (o.getClass() == Double.class)
			this.Visit((double) (Double) o);
		else
			throw new Exception("Not valid class type!");
	}

	public void Visit(double d) throws Exception {
		if ('D' != this.dataType)
			throw new Exception("The dataType must be D!");
		// Once the queue is full, add and then poll drops the head, which is the smallest of k+1
		// values, so _l holds the large_k largest. Example: with large_k 2, after 5 and 9,
		// visiting 3 gives {3,5,9} and polls 3.
		if (pqDouble_l.size() < large_k)
			pqDouble_l.add(d);
		else {
			pqDouble_l.add(d);
			pqDouble_l.poll();
		}
		// This is the mirror case: the head of the max-ordered _s queue is the largest, so polling
		// it leaves the small_k smallest values.
		if (pqDouble_s.size() < small_k)
			pqDouble_s.add(d);
		else {
			pqDouble_s.add(d);
			pqDouble_s.poll();
		}
	}

	/**
	 * Uses the same two-queue scheme as Visit(double).
	 */
	public void Visit(int d) throws Exception {
		if ('I' != this.dataType)
			throw new Exception("The dataType must be I!");
		if (pqInt_l.size() < large_k)
			pqInt_l.add(d);
		else {
			pqInt_l.add(d);
			pqInt_l.poll();
		}
		if (pqInt_s.size() < small_k)
			pqInt_s.add(d);
		else {
			pqInt_s.add(d);
			pqInt_s.poll();
		}
	}

	public void Visit(float d) throws Exception {
		if ('F' != dataType)
			throw new Exception("The dataType must be F!");
		if (pqFloat_l.size() < large_k)
			pqFloat_l.add(d);
		else {
			pqFloat_l.add(d);
			pqFloat_l.poll();
		}
		if (pqFloat_s.size() < small_k)
			pqFloat_s.add(d);
		else {
			pqFloat_s.add(d);
			pqFloat_s.poll();
		}
	}

	public void Visit(long d) throws Exception {
		if ('L' != dataType)
			throw new Exception("The dataType must be L!");
		if (pqLong_l.size() < large_k)
			pqLong_l.add(d);
		else {
			pqLong_l.add(d);
			pqLong_l.poll();
		}
		if (pqLong_s.size() < small_k)
			pqLong_s.add(d);
		else {
			pqLong_s.add(d);
			pqLong_s.poll();
		}
	}

	public void Visit(byte d) throws Exception {
		if ('B' != dataType)
			throw new Exception("The dataType must be B!");
		if (pqByte_l.size() < large_k)
			pqByte_l.add(d);
		else {
			pqByte_l.add(d);
			pqByte_l.poll();
		}
		if (pqByte_s.size() < small_k)
			pqByte_s.add(d);
		else {
			pqByte_s.add(d);
			pqByte_s.poll();
		}
	}

	public void Visit(short d) throws Exception {
		if ('S' != dataType)
			throw new Exception("The dataType must be D!");
		if (pqShort_l.size() < large_k)
			pqShort_l.add(d);
		else {
			pqShort_l.add(d);
			pqShort_l.poll();
		}
		if (pqShort_s.size() < small_k)
			pqShort_s.add(d);
		else {
			pqShort_s.add(d);
			pqShort_s.poll();
		}
	}

	/**
	 * Strings are only checked against the type code and are not stored, so FinalResult yields
	 * empty arrays for 'C'.
	 */
	public void Visit(String d) throws Exception {
		if ('C' != dataType)
			throw new Exception("The dataType must be D!");

	}

	/**
	 * Polling empties the queues. A second call therefore yields empty arrays, and later visits
	 * start from nothing. Example: for visits 5, 1, 9, 3 with both k values 2, topItems is [9,5]
	 * and bottomItems is [1,3].
	 */
	public void FinalResult(SummaryResultCol src) {
		if ('D' == dataType) { // pqDouble
			int large = pqDouble_l.size();
			int small = pqDouble_s.size();
			src.topItems = new Object[large];
			src.bottomItems = new Object[small];
			for (int i = 0; i < small; i++) {
				// The max-ordered queue polls in descending order, and filling from the back
				// leaves bottomItems ascending.
				src.bottomItems[small - i - 1] = pqDouble_s.poll();
			}
			for (int i = 0; i < large; i++) {
				// The min-ordered queue polls in ascending order, and filling from the back leaves
				// topItems descending.
				src.topItems[large - i - 1] = pqDouble_l.poll();
			}
		} else if ('L' == dataType) { // pqLong
			int large = pqLong_l.size();
			int small = pqLong_s.size();
			src.topItems = new Object[large];
			src.bottomItems = new Object[small];
			for (int i = 0; i < small; i++) {
				src.bottomItems[small - i - 1] = pqLong_s.poll();
			}
			for (int i = 0; i < large; i++) {
				src.topItems[large - i - 1] = pqLong_l.poll();
			}
		} else if ('F' == dataType) { // pqFloat
			int large = pqFloat_l.size();
			int small = pqFloat_s.size();
			src.topItems = new Object[large];
			src.bottomItems = new Object[small];
			for (int i = 0; i < small; i++) {
				src.bottomItems[small - i - 1] = pqFloat_s.poll();
			}
			for (int i = 0; i < large; i++) {
				src.topItems[large - i - 1] = pqFloat_l.poll();
			}
		} else if ('I' == dataType) { // pqInt
			int large = pqInt_l.size();
			int small = pqInt_s.size();
			src.topItems = new Object[large];
			src.bottomItems = new Object[small];
			for (int i = 0; i < small; i++) {
				// Int values are widened before boxing, so I, B and S results hold Long objects,
				// while D and F keep Double and Float.
				src.bottomItems[small - i - 1] = ((long) pqInt_s.poll());
			}
			for (int i = 0; i < large; i++) {
				src.topItems[large - i - 1] = ((long) pqInt_l.poll());
			}
		} else if ('B' == dataType) { // pqByte
			int large = pqByte_l.size();
			int small = pqByte_s.size();
			src.topItems = new Object[large];
			src.bottomItems = new Object[small];
			for (int i = 0; i < small; i++) {
				src.bottomItems[small - i - 1] = ((long) pqByte_s.poll());
			}
			for (int i = 0; i < large; i++) {
				src.topItems[large - i - 1] = ((long) pqByte_l.poll());
			}
		} else if ('C' == dataType) { // strings are not tracked
			src.topItems = new Object[0];
			src.bottomItems = new Object[0];
		} else { // pqShort
			int large = pqShort_l.size();
			int small = pqShort_s.size();
			src.topItems = new Object[large];
			src.bottomItems = new Object[small];
			for (int i = 0; i < small; i++) {
				src.bottomItems[small - i - 1] = (long) pqShort_s.poll();
			}
			for (int i = 0; i < large; i++) {
				src.topItems[large - i - 1] = (long) pqShort_l.poll();
			}
		}
	}

	/**
	 * One of the seven codes D, F, I, L, S, B or C, fixed at construction. It picks both the live
	 * queues and the Visit overload that is accepted.
	 */
	char dataType;
	/**
	 * Maximum sizes of the bottom (smallest) and top (largest) lists.
	 */
	int small_k, large_k;
	/**
	 * Only the pair matching dataType is non-null, and the other pairs stay null.
	 */
	PriorityQueue<Integer> pqInt_s, pqInt_l;
	PriorityQueue<Short> pqShort_s, pqShort_l;
	PriorityQueue<Byte> pqByte_s, pqByte_l;
	PriorityQueue<Long> pqLong_s, pqLong_l;
	PriorityQueue<Float> pqFloat_s, pqFloat_l;
	PriorityQueue<Double> pqDouble_s, pqDouble_l;

	class StringCom implements Comparator {
		int sortKey = 1;

		StringCom(int sortKey) {
			this.sortKey = sortKey;
		}

		public int compare(Object d1, Object d2) {
			return sortKey * ((String) d1).compareTo((String) d2);
		}
	}

	class IntCom implements Comparator {
		int sortKey = 1;

		IntCom(int sortKey) {
			this.sortKey = sortKey;
		}

		/**
		 * The boxed compareTo result is multiplied by sortKey, so 1 gives ascending order and -1
		 * gives descending order.
		 */
		public int compare(Object d1, Object d2) {
			return sortKey * ((Integer) d1).compareTo((Integer) d2);
		}
	}

	class ShortCom implements Comparator {
		int sortKey = 1;

		ShortCom(int sortKey) {
			this.sortKey = sortKey;
		}

		public int compare(Object d1, Object d2) {
			return sortKey * ((Short) d1).compareTo((Short) d2);
		}
	}

	class ByteCom implements Comparator {
		int sortKey = 1;

		ByteCom(int sortKey) {
			this.sortKey = sortKey;
		}

		public int compare(Object d1, Object d2) {
			return sortKey * ((Byte) d1).compareTo((Byte) d2);
		}
	}

	class LongCom implements Comparator {
		int sortKey = 1;

		LongCom(int sortKey) {
			this.sortKey = sortKey;
		}

		public int compare(Object d1, Object d2) {
			return sortKey * ((Long) d1).compareTo((Long) d2);
		}
	}

	class DoubleCom implements Comparator {
		int sortKey = 1;

		DoubleCom(int sortKey) {
			this.sortKey = sortKey;
		}

		/**
		 * Double.compareTo places NaN above every other value and -0.0 below 0.0, so a NaN can
		 * land in topItems.
		 */
		public int compare(Object d1, Object d2) {
			return sortKey * ((Double) d1).compareTo((Double) d2);
		}
	}

	class FloatCom implements Comparator {
		int sortKey = 1;

		FloatCom(int sortKey) {
			this.sortKey = sortKey;
		}

		public int compare(Object d1, Object d2) {
			return sortKey * ((Float) d1).compareTo((Float) d2);
		}
	}

}
