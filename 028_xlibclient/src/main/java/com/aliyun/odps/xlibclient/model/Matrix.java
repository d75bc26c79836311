/*
 * Wraps a square grid of longs with side `size` and offers row, column and exclusion sums over it.
 * Every loop runs to `size`, not to the array lengths, so the array must be at least size by size.
 * get() returns the same array the field holds, so edits through it or through set() show up in
 * every later sum.
 */
package com.aliyun.odps.xlibclient.model;

class Matrix {
	private long[][] matrix;
	private int size;

	Matrix(long[][] matrix, int size) {
		this.matrix = matrix;
		this.size = size;
	}

	long sum_row(int row) {
		long sum = 0;
		for (int col = 0; col < this.size; col++) {
			sum += matrix[row][col];
		}
		return sum;
	}

	long sum_col(int col) {
		long sum = 0;
		for (int row = 0; row < this.size; row++) {
			sum += matrix[row][col];
		}
		return sum;
	}

	/**
	 * Sums every cell outside column col, across all rows; for [[1,2],[3,4]] and col 0 this gives
	 * 2 + 4 = 6.
	 */
	long sum_col_exclude(int col) {
		long sum = 0;
		for (int row = 0; row < this.size; row++) {
			for (int colIdx = 0; colIdx < this.size; colIdx++) {
				if (colIdx != col) {
					sum += matrix[row][colIdx];
				}
			}
		}
		return sum;
	}

	long[][] get() {
		return matrix;
	}

	int size() {
		return size;
	}

	long get(int row, int col) {
		return matrix[row][col];
	}

	void set(int row, int col, long value) {
		matrix[row][col] = value;
	}

	/**
	 * Drops the whole row orow and the whole column ocol; for [[1,2],[3,4]] and (0,0) only the 4
	 * is left.
	 */
	long get_exclude(int orow, int ocol) {
		long sum = 0;
		for (int row = 0; row < this.size; row++) {
			if (row == orow) {
				continue;
			}
			for (int col = 0; col < this.size; col++) {
				if (col == ocol) {
					continue;
				}
				sum += matrix[row][col];
			}
		}
		return sum;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int row = 0; row < size; row++) {
			for (int col = 0; col < size; col++) {
				sb.append(this.get(row, col));
				sb.append(" ");
			}
			sb.append("\n");
		}
		return sb.toString();
	}
}
