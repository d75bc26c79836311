/*
 * Holds per-column summary statistics and builds covariance, correlation, top and bottom item
 * lists and MTable views from them. Table-backed instances decode base64, little-endian binary
 * blobs stored in the "_srt_cov" partition of a result table and fill the shared SummaryResultCol
 * objects. GetSRT loads the basic statistics once and sets isGetSrt, and every other reader calls
 * it first because it needs each column's count and dataType. Each blob occupies a row range:
 * fixed ranges 0-10, 10-20, 20-30 and 30-80 when offsets is null, otherwise bounds taken from
 * offsets. Readers must consume values in exactly the written order, so bytes belonging to skipped
 * columns are still read and discarded.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.xlib.common.io.OdpsTableReader;
import com.aliyun.odps.xlib.common.io.StatReadTable;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.util.DataInputStream_LittleEndian;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class SummaryResultTable {
	/**
	 * Parallel to src. findIndex lowercases its argument before an exact comparison, so only
	 * entries stored in lowercase can be found by name.
	 */
	public String[] colNames;
	SummaryResultCol[] src;
	/**
	 * Only the typed in-memory constructor allocates this (all zeros). When it is non-null, getCov
	 * returns a copy of it and never touches the table.
	 */
	double cov[][] = null;
	private String[] allNameCols;
	private Class[] allColsType;
	long[] offset;
	/**
	 * When non-null, every blob is laid out over allNameCols and each entry is mapped to its
	 * colNames index through OrderStat.findIndexFromName. An index of -1 means the values are read
	 * and thrown away.
	 */
	private long[] offsetLeg = null;
	/**
	 * Caps how many top and bottom items are read per column; a column with fewer counted values
	 * holds that many instead.
	 */
	int large_k;
	int small_k;
	/**
	 * True once the statistics are loaded, or from the start for in-memory instances, so GetSRT
	 * does nothing.
	 */
	private boolean isGetSrt;
	private boolean isGetCov;
	String srtTableName = null;
	String srtPartition;
	String[] base64Srt = null;
	/**
	 * Layout read by the full table constructor: 2n+4 ints for n columns. Entries 0 to 3 are row
	 * bounds for the statistics, top, bottom and covariance blobs. Column i's flag is
	 * offsets[4+n+i] - offsets[3+n+i]; for example, with n=2, column 0 uses offsets[6]-offsets[5].
	 */
	int offsets[] = null;
	/**
	 * Per-column counts used to size skipped item runs. GetSRT overwrites each entry with the
	 * stored count.
	 */
	long[] count = null;
	/**
	 * Only the full table constructor sets this to false. getCov without a cached matrix, getCorr,
	 * GetTop100 and GetBot100 all throw while it is true.
	 */
	private Boolean isSimpleSummary = true;
	private Boolean isLargerThan300 = false;
	
	/**
	 * In-memory table with untyped, empty columns and no cov matrix. isGetSrt is true, so nothing
	 * is ever read from a table.
	 */
	SummaryResultTable(String[] nameCols) {
		int n = nameCols.length;
		this.colNames = new String[n];
		System.arraycopy(nameCols, 0, this.colNames, 0, n);
		this.src = new SummaryResultCol[n];
		for (int i = 0; i < n; i++) {
			this.src[i] = new SummaryResultCol();
			this.src[i].colName = this.colNames[i];
		}
		this.isGetSrt = true;
		this.isGetCov = true;
		this.count = new long[nameCols.length];

	}

	/**
	 * In-memory typed table with an n×n zero cov matrix, so getCov returns a copy of that matrix
	 * instead of computing one.
	 */
	SummaryResultTable(String[] nameCols, Class[] dataType) {
		int n = nameCols.length;
		this.colNames = new String[n];
		System.arraycopy(nameCols, 0, this.colNames, 0, n);
		this.cov = new double[n][n];
		this.src = new SummaryResultCol[n];
		for (int i = 0; i < n; i++) {
			this.src[i] = new SummaryResultCol(dataType[i]);
			this.src[i].colName = this.colNames[i];
		}
		this.isGetSrt = true;
		this.isGetCov = true;
		this.count = new long[nameCols.length];
	}

	/**
	 * Full table-backed summary. It first decides how per-column counts are found, then builds the
	 * columns with their table location, and then loads statistics, top items and bottom items at
	 * once.
	 */
	SummaryResultTable(String[] nameCols, String srtTableName,
			String srtPartition, int large_k, int small_k,
			int maxColNum) throws Exception {
		int n = nameCols.length;
		this.colNames = new String[n];
		System.arraycopy(nameCols, 0, this.colNames, 0, n);
		this.src = new SummaryResultCol[n];
		this.srtTableName = srtTableName;
		this.srtPartition = srtPartition;
		// More than 300 columns switches to reading counts from a separate "_freq" partition, and
		// offsets stays null.
		if(this.colNames.length >300){
			this.isLargerThan300 = true;
		}else{
			this.isLargerThan300 = false;
		}
		this.isSimpleSummary = false;
		OdpsTable table = new OdpsTable(srtTableName);
		if(this.isLargerThan300){
			List<String> srtColNames = new ArrayList<String>();
			for(int i = 0; i < n; i ++){
				srtColNames.add("v"+String.valueOf(i));
			}		
			this.count = new long[nameCols.length];
			try{
				// Reads one row whose fields are named v0, v1, ... in column order.
				OdpsTableReader xti = new OdpsTableReader(table, srtPartition + "_freq", 1, srtColNames);
				List<Object> rec = xti.next();
				xti.close();
				for (int i = 0; i < n; i++) {
					// A value that does not parse as an int throws and lands in the catch, which
					// zeros every column.
					count[i] = Integer.parseInt(String.valueOf(rec.get(i)));
				}
			}catch (Exception ex) {
				// Any failure (no partition, short row, bad number) leaves every count at zero,
				// not only the failing one.
				for (int i = 0; i < n; i++) {
					count[i] = 0;
				}
			}
			// A null offsets makes every later read fall back to the fixed row ranges.
			offsets = null;
		}else{
			// The layout sits in the row range maxColNum-1 to maxColNum and is read as 2n+4 ints
			// in order.
			this.offsets = new int[nameCols.length * 2 + 4];
			this.count = new long[nameCols.length];
			String tmp = StatReadTable.readTableThread(table, srtPartition + "_srt_cov", maxColNum - 1, maxColNum);
			InputStream is = new ByteArrayInputStream(Base64.decodeBase64(tmp));
			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream_LittleEndian cis = new DataInputStream_LittleEndian(bis);
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = cis.readInt();
			}
			for (int i = 0; i < nameCols.length; i++) {
				// The count becomes only a 0/1 flag: 1 when the column's span between consecutive
				// offsets is positive.
				if (this.offsets[3 + this.colNames.length + i + 1] - this.offsets[3 + this.colNames.length + i] > 0) {
					count[i] = 1;
				} else {
					count[i] = 0;
				}
			}
			cis.close();
			bis.close();
			is.close();
		}

		for (int i = 0; i < n; i++) {
			// The count is narrowed to int here; GetSRT later replaces the column's real count
			// through init.
			this.src[i] = new SummaryResultCol(this.srtTableName, 
					this.srtPartition, i, (int) count[i], this.isSimpleSummary, 
					this.isLargerThan300 ,this.offsets, this.colNames.length, maxColNum , this.colNames[i]);
		}
		this.large_k = large_k;
		this.small_k = small_k;
		// Cleared so that the GetSRT call inside GetTop100 really loads the statistics before the
		// items are sized.
		this.isGetSrt = false;
		this.isGetCov = false;
		// Top items must be read before bottom items; both depend on the counts that GetSRT just
		// filled.
		this.GetTop100();
		this.GetBot100();
	}
	
	/**
	 * Table-backed summary that loads only the basic statistics. isSimpleSummary stays true, so
	 * GetSRT reads rows 0-1, and covariance, correlation and item reads throw.
	 */
	SummaryResultTable(String[] nameCols, String srtTableName, String srtPartition) throws Exception {
		int n = nameCols.length;
		this.colNames = new String[n];
		System.arraycopy(nameCols, 0, this.colNames, 0, n);

		this.src = new SummaryResultCol[n];
		this.srtTableName = srtTableName;
		this.srtPartition = srtPartition;
		this.offsetLeg = null;
		this.offset = null;
		for (int i = 0; i < n; i++) {
			this.src[i] = new SummaryResultCol();
			this.src[i].colName = this.colNames[i];
		}
		this.count = new long[nameCols.length];
		this.GetSRT();
	}

	/**
	 * With no cached matrix, it reads four n×n blocks in order: cross-product sums, x sums, y sums
	 * and pair counts (longs). It then turns each cell into a sample covariance. If the first
	 * column's countTotal is 0, it returns an all-NaN matrix.
	 */
	public double[][] getCov() throws Exception {
		if (this.cov != null) {
			return this.cov.clone();
		} else if(this.isSimpleSummary){
			throw new Exception("this is simple summary result!");
		}else{
			// Loads dataType and countTotal, which both the early exit and the type filter below
			// need.
			this.GetSRT();
			int numCal = this.src.length;
			if (this.src[0].countTotal == 0) {
				double[][] tmp = new double[numCal][numCal];
				for (int i = 0; i < numCal; i++) {
					for (int j = 0; j < numCal; j++) {
						tmp[i][j] = Double.NaN;
					}
				}
				return tmp;
			}
			double[][] cov_tmp = new double[numCal][numCal];
			double[][] xSum = new double[numCal][numCal];
			double[][] ySum = new double[numCal][numCal];
			long[][] xyCount = new long[numCal][numCal];
			String tmpStr;
			if (this.offsets == null) {
				tmpStr = StatReadTable.readTableThread(this.srtTableName, this.srtPartition+"_srt_cov", 30, 80);				
			} else {
				tmpStr = StatReadTable.readTableThread(this.srtTableName,this.srtPartition+"_srt_cov", this.offsets[2], this.offsets[3]);
			}
			InputStream is = new ByteArrayInputStream(Base64.decodeBase64(tmpStr));
			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream_LittleEndian cis = new DataInputStream_LittleEndian(bis);
			// Without offsetLeg, the blob is laid out over colNames itself.
			if (this.offsetLeg == null) {
				this.allNameCols = this.colNames;
			}
			int colSize = this.allNameCols.length;
			// Each block has colSize² values and must be fully consumed even for unmapped columns,
			// or the next block would start mid-stream.
			for (int icol = 0; icol < colSize; icol++) {
				for (int icol1 = 0; icol1 < colSize; icol1++) {
					int idx = icol, idx1 = icol1;
					if (this.offsetLeg != null) {
						idx = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx]);
						idx1 = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx1]);
					}
					if (idx != -1 && idx1 != -1)
						cov_tmp[idx][idx1] = cis.readDouble();
					else
						cis.readDouble();
				}
			}

			for (int icol = 0; icol < colSize; icol++) {
				for (int icol1 = 0; icol1 < colSize; icol1++) {
					int idx = icol, idx1 = icol1;
					if (this.offsetLeg != null) {
						idx = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx]);
						idx1 = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx1]);
					}
					if (idx != -1 && idx1 != -1)
						xSum[idx][idx1] = cis.readDouble();
					else
						cis.readDouble();
				}
			}
			for (int icol = 0; icol < colSize; icol++) {
				for (int icol1 = 0; icol1 < colSize; icol1++) {
					int idx = icol, idx1 = icol1;
					if (this.offsetLeg != null) {
						idx = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx]);
						idx1 = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx1]);
					}
					if (idx != -1 && idx1 != -1)
						ySum[idx][idx1] = cis.readDouble();
					else
						cis.readDouble();
				}
			}
			for (int icol = 0; icol < colSize; icol++) {
				for (int icol1 = 0; icol1 < colSize; icol1++) {
					int idx = icol, idx1 = icol1;
					if (this.offsetLeg != null) {
						idx = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx]);
						idx1 = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx1]);
					}
					if (idx != -1 && idx1 != -1)
						xyCount[idx][idx1] = cis.readLong();
					else
						cis.readLong();
				}
			}
			cis.close();
			bis.close();
			is.close();
			// Sample covariance is (Σxy − Σx·Σy/n)/(n−1). For example, x=(1,2,3) and y=(2,4,6)
			// give Σxy=28, Σx=6, Σy=12, n=3, so (28−24)/2=2. A pair count of 1 yields 0 instead of
			// dividing by zero.
			for (int i = 0; i < numCal; i++) {
				if (this.src[i].dataType != String.class && this.src[i].dataType != Date.class) {
					for (int j = 0; j < numCal; j++) {
						if (this.src[j].dataType != String.class && this.src[i].dataType != Date.class) {
							double d = cov_tmp[i][j];
							long cnt = xyCount[i][j];
							if (cnt == 1l) {
								d = 0;
							} else {
								d = (d - xSum[i][j] * ySum[i][j] / (double) cnt) / (double) (cnt - 1l);
							}
							cov_tmp[i][j] = d;
						} else {
							// Cells involving String columns, and whole rows of String or Date
							// columns, become NaN.
							cov_tmp[i][j] = Double.NaN;
						}
					}
				} else {
					for (int j = 0; j < numCal; j++) {
						cov_tmp[i][j] = Double.NaN;
					}
				}
			}
			if (this.src[0].countTotal == 0) {
				double[][] tmp = new double[numCal][numCal];
				for (int i = 0; i < numCal; i++) {
					for (int j = 0; j < numCal; j++) {
						tmp[i][j] = Double.NaN;
					}
				}
				return tmp;
			}
			return cov_tmp;
		}
	}

	/**
	 * Always reads from the table, even when cov is cached. The result is a matrix with 1 on the
	 * diagonal and every other non-NaN value clamped into [-1, 1].
	 */
	public double[][] getCorr() throws Exception {
		if(this.isSimpleSummary){
			throw new Exception("this is simple summary result!");
		}else{
			// Needed for dataType, countTotal and, in the fallback path, each column's
			// standardDeviation.
			this.GetSRT();
			int numCal = this.src.length;
			if (this.src[0].countTotal == 0) {
				double[][] tmp2 = new double[numCal][numCal];
				for (int i = 0; i < numCal; i++) {
					for (int j = 0; j < numCal; j++) {
						tmp2[i][j] = Double.NaN;
					}
				}
				return tmp2;
			}
			double[][] cov_tmp = new double[numCal][numCal];
			double[][] xSum = new double[numCal][numCal];
			double[][] ySum = new double[numCal][numCal];
			long[][] xyCount = new long[numCal][numCal];
			double[][] xSum2 = new double[numCal][numCal];
			double[][] ySum2 = new double[numCal][numCal];
			String tmpStr;
			if (this.offsets == null) {
				tmpStr = StatReadTable.readTableThread(this.srtTableName,this.srtPartition+"_srt_cov", 30, 80);				
			} else {
				tmpStr = StatReadTable.readTableThread(this.srtTableName, this.srtPartition+"_srt_cov", this.offsets[2], this.offsets[3]);
			}
			InputStream is = new ByteArrayInputStream(Base64.decodeBase64(tmpStr));
			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream_LittleEndian cis = new DataInputStream_LittleEndian(bis);
			if (this.offsetLeg == null) {
				this.allNameCols = this.colNames;
			}
			int colSize = this.allNameCols.length;
			// Reads the same four blocks in the same order as getCov.
			for (int icol = 0; icol < colSize; icol++) {
				for (int icol1 = 0; icol1 < colSize; icol1++) {
					int idx = icol, idx1 = icol1;
					if (this.offsetLeg != null) {
						idx = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx]);
						idx1 = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx1]);
					}
					if (idx != -1 && idx1 != -1)
						cov_tmp[idx][idx1] = cis.readDouble();
					else
						cis.readDouble();
				}
			}
			for (int icol = 0; icol < colSize; icol++) {
				for (int icol1 = 0; icol1 < colSize; icol1++) {
					int idx = icol, idx1 = icol1;
					if (this.offsetLeg != null) {
						idx = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx]);
						idx1 = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx1]);
					}
					if (idx != -1 && idx1 != -1)
						xSum[idx][idx1] = cis.readDouble();
					else
						cis.readDouble();
				}
			}
			for (int icol = 0; icol < colSize; icol++) {
				for (int icol1 = 0; icol1 < colSize; icol1++) {
					int idx = icol, idx1 = icol1;
					if (this.offsetLeg != null) {
						idx = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx]);
						idx1 = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx1]);
					}
					if (idx != -1 && idx1 != -1)
						ySum[idx][idx1] = cis.readDouble();
					else
						cis.readDouble();
				}
			}

			for (int icol = 0; icol < colSize; icol++) {
				for (int icol1 = 0; icol1 < colSize; icol1++) {
					int idx = icol, idx1 = icol1;
					if (this.offsetLeg != null) {
						idx = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx]);
						idx1 = OrderStat.findIndexFromName(this.colNames,this.allNameCols[idx1]);
					}
					if (idx != -1 && idx1 != -1)
						xyCount[idx][idx1] = cis.readLong();
					else
						cis.readLong();
				}
			}
			// 向后兼容:旧数据没有平方和
			if (cis.available() != 0) {
				// When bytes remain, two more n×n blocks follow: x sums of squares, then y sums of
				// squares, over the same pairs.
				for (int icol = 0; icol < colSize; icol++) {
					for (int icol1 = 0; icol1 < colSize; icol1++) {
						int idx = icol, idx1 = icol1;
						if (this.offsetLeg != null) {
							idx = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx]);
							idx1 = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx1]);
						}
						if (idx != -1 && idx1 != -1)
							xSum2[idx][idx1] = cis.readDouble();
						else
							cis.readDouble();
					}
				}
				for (int icol = 0; icol < colSize; icol++) {
					for (int icol1 = 0; icol1 < colSize; icol1++) {
						int idx = icol, idx1 = icol1;
						if (this.offsetLeg != null) {
							idx = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx]);
							idx1 = OrderStat.findIndexFromName(this.colNames, this.allNameCols[idx1]);
						}
						if (idx != -1 && idx1 != -1)
							ySum2[idx][idx1] = cis.readDouble();
						else
							cis.readDouble();
					}
				}
			} else {
				// Null arrays mark the older layout and select the branch that divides by
				// whole-column standard deviations.
				xSum2 = null;
				ySum2 = null;
			}
			cis.close();
			bis.close();
			is.close();
			if (xSum2 != null) {
				// Converts the cross-product sums in place into covariances, using the same rules
				// as getCov.
				cov_tmp = this.getCov(cov_tmp, xSum, ySum, xyCount, numCal);
				for (int i = 0; i < numCal; i++) {
					// Only the upper triangle is visited; each result is mirrored to [j][i]. A
					// zero covariance stays 0.
					for (int j = i; j < numCal; j++) {
						if (cov_tmp[i][j] != 0) {
							// Pairwise standard deviations use only the rows counted for this
							// pair. For example, x=(1,2,3) gives (14−12)/2=1, so std 1; with
							// y=(2,4,6), ystd=2 and cov 2 give correlation 2/1/2=1.
							double istd = Math.sqrt((xSum2[i][j] - xSum[i][j]
									* xSum[i][j] / (double) xyCount[i][j])
									/ (double) (xyCount[i][j] - 1));
							double jstd = Math.sqrt((ySum2[i][j] - ySum[i][j]
									* ySum[i][j] / (double) xyCount[i][j])
									/ (double) (xyCount[i][j] - 1));
							// For 0 or 1 shared rows both deviations are forced to 1, so the cell
							// keeps the raw covariance value.
							if (xyCount[i][j] == 1 || xyCount[i][j] == 0) {
								istd = 1;
								jstd = 1;
							}
							double d = cov_tmp[i][j] / istd / jstd;
							cov_tmp[i][j] = d;
							cov_tmp[j][i] = d;
						} else {
							cov_tmp[i][j] = 0;
						}

					}
				}
			} else {
				// Older layout: computes covariance as in getCov, then divides by each column's
				// own standardDeviation rather than a pairwise one.
				for (int i = 0; i < numCal; i++) {
					for (int j = 0; j < numCal; j++) {
						if (this.src[j].dataType != String.class && this.src[i].dataType != Date.class) {
							double d = cov_tmp[i][j];
							long cnt = xyCount[i][j];
							if (cnt == 1l) {
								d = 0;
							} else {
								d = (d - xSum[i][j] * ySum[i][j] / (double) cnt) / (double) (cnt - 1l);
							}
							cov_tmp[i][j] = d;
						} else {
							cov_tmp[i][j] = Double.NaN;
						}
					}
				}
				for (int i = 0; i < numCal; i++) {
					for (int j = i; j < numCal; j++) {
						if (cov_tmp[i][j] != 0) {
							double d = cov_tmp[i][j]/ this.src[i].standardDeviation / this.src[j].standardDeviation;
							cov_tmp[i][j] = d;
							cov_tmp[j][i] = d;
						} else {
							cov_tmp[i][j] = 0;
						}

					}
				}
			}
			for (int i = 0; i < numCal; i++) {
				// The diagonal is set to 1 for every column, including String and Date columns
				// whose other cells are NaN.
				cov_tmp[i][i] = 1;
			}
			for (int i = 0; i < numCal; i++) {
				for (int j = 0; j < numCal; j++) {
					// Clamps each off-diagonal value into [-1, 1]; NaN cells are left untouched.
					if (i == j || Double.isNaN(cov_tmp[i][j])) {
						continue;
					} else {
						if (cov_tmp[i][j] > 1) {
							cov_tmp[i][j] = 1;
						} else if (cov_tmp[i][j] < -1) {
							cov_tmp[i][j] = -1;
						}
					}
				}
			}
			return cov_tmp;
	}
	}
	/**
	 * Rewrites the cross-product sums in place as sample covariances and returns the same array.
	 * If the first column's countTotal is 0, it returns a fresh all-NaN matrix instead.
	 */
	private double[][] getCov(double[][] xySum, double[][] xSum, 
			double[][] ySum,long[][] xyCount,int numCal) {
		for (int i = 0; i < numCal; i++) {
			if (this.src[i].dataType != String.class
					&& this.src[i].dataType != Date.class) {
				for (int j = 0; j < numCal; j++) {
					if (this.src[j].dataType != String.class
							&& this.src[i].dataType != Date.class) {
						double d = xySum[i][j];
						long cnt = xyCount[i][j];
						if (cnt == 1l) {
							d = 0;
						} else {
							d = (d - xSum[i][j] * ySum[i][j] / (double) cnt)
									/ (double) (cnt - 1l);
						}
						xySum[i][j] = d;
					} else {
						xySum[i][j] = Double.NaN;
					}
				}
			} else {
				for (int j = 0; j < numCal; j++) {
					xySum[i][j] = Double.NaN;
				}
			}
		}
		if (this.src[0].countTotal == 0) {
			double[][] tmp = new double[numCal][numCal];
			for (int i = 0; i < numCal; i++) {
				for (int j = 0; j < numCal; j++) {
					tmp[i][j] = Double.NaN;
				}
			}
			return tmp;
		} else {
			return xySum;
		}
	}
	// 根据列名来获取此列的所有sumarry信息
	public SummaryResultCol col(String colname) throws Exception {
		// Loads statistics first so the returned column is filled. An unknown name throws from
		// findIndex.
		this.GetSRT();
		return this.src[this.findIndex(colname)];
	}

	// 根据列的index来获取此列的所有summary信息
	public SummaryResultCol col(int colIndex) throws Exception {
		// Same loading as the name lookup. An index outside the column range throws
		// ArrayIndexOutOfBoundsException.
		this.GetSRT();
		return this.src[colIndex];
	}

	/**
	 * 根据列名返回此列在table中的index
	 * 
	 * @param colname
	 *            列名,但注意,弹出的结果列名是所有小写.所以, 这里的colname 要转换成小写
	 * @return 返回此列在table中的index
	 * @throws Exception
	 */
	public int findIndex(String colname) throws Exception {
		colname = colname.toLowerCase();
		// The first match wins, so a duplicated name resolves to its earliest column.
		for (int i = 0; i < this.colNames.length; i++) {
			if (colname.equals(this.colNames[i])) {
				return i;
			}
		}
		throw new Exception("Column Name [" + colname + "] not exist!");
	}

	/**
	 * Prints whatever the column objects currently hold; it does not call GetSRT.
	 */
	@Override
	public String toString() {
		StringBuilder sbd = new StringBuilder();
		int n = this.src.length;
		sbd.append("###### Summary Infomation ######\n");
		for (int i = 0; i < n; i++) {
			sbd.append("Column: ");
			sbd.append(this.colNames[i]);
			sbd.append("\n");
			sbd.append(this.src[i].toString());
			sbd.append("---------------------------------------\n");
		}
		sbd.append("#######################################\n");
		return sbd.toString();
	}

	/**
	 * Same text as toString.
	 */
	public String __repr__() {
		return this.toString();
	}

	/**
	 * Stores the given column object itself at idx; getSRTByColumn relies on this to share one
	 * column.
	 */
	void SetSummaryResultCol(SummaryResultCol src, int idx) {
		this.src[idx] = src;
	}

	/**
	 * Decodes the basic-statistics blob into the column objects once. Simple summaries read rows
	 * 0-1, and full ones read rows 0-10 or 0 to offsets[0].
	 */
	void GetSRT() throws Exception {
		if (!this.isGetSrt) {
			String tmp;
			OdpsTable table = new OdpsTable(srtTableName);
			if(this.isSimpleSummary){
				tmp = StatReadTable.readTableThread(table, this.srtPartition+"_srt_cov", 0, 1);	
			}else{

				if (offsets == null) {
					tmp = StatReadTable.readTableThread(table, this.srtPartition+"_srt_cov", 0, 10);
				} else {
					tmp = StatReadTable.readTableThread(table, this.srtPartition+"_srt_cov", 0, offsets[0]);
				}
			}
			InputStream is = new ByteArrayInputStream(
					Base64.decodeBase64(tmp));
			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream_LittleEndian cis = new DataInputStream_LittleEndian(
					bis);
			// The leading long is skipped. The column count that follows comes from the blob, not
			// from colNames.
			cis.readLong();
			int numCal = cis.readInt();
			for (int j = 0; j < numCal; j++) {
				char datatype;
				// Each record starts with a one-byte type code. Recognised codes map to a single
				// letter handed to init, and any other code becomes char 0.
				int ki = cis.readByte();
				switch (ki) {

				case 66:
					datatype = 'B';
					break;
				case 67:
					datatype = 'C';
					break;
				case 68:
					datatype = 'D';
					break;
				case 83:
					datatype = 'S';
					break;
				case 73:
					datatype = 'I';
					break;
				case 76:
					datatype = 'L';
					break;
				case 70:
					datatype = 'F';
					break;
				case 84:
					datatype = 'T';
					break;
				default:
					datatype = 0;
					break;
				}
				int idx = j;
				if (this.offsetLeg != null) {
					idx = OrderStat.findIndexFromName(this.colNames,
							this.allNameCols[j]);
				}
				if (idx != -1) {

					// A record holds a fixed sequence: count, six doubles (sum to sum4, min, max)
					// and seven longs. The min and max doubles are read only to advance the
					// stream; minReal and maxReal are what init receives.
					long count = cis.readLong();
					double sum = cis.readDouble();
					double sum2 = cis.readDouble();
					double sum3 = cis.readDouble();
					double sum4 = cis.readDouble();
					double min = cis.readDouble();
					double max = cis.readDouble();
					long minReal = cis.readLong();
					long maxReal = cis.readLong();
					long countNanValue = cis.readLong();
					long countMissValue = cis.readLong();
					long countTotal = cis.readLong();
					long countPositiveInfinity = cis.readLong();
					long countNegativInfinity = cis.readLong();
					src[idx].init(datatype, countTotal, count, countMissValue,countNanValue,
							countPositiveInfinity, countNegativInfinity, sum,
							sum2, sum3, sum4, minReal, maxReal);
					this.count[j] = count;
				} else {
					// An unmapped column still consumes its full record so the next record stays
					// aligned; only its count is kept.
					this.count[j] = cis.readLong();
					double sum = cis.readDouble();
					double sum2 = cis.readDouble();
					double sum3 = cis.readDouble();
					double sum4 = cis.readDouble();
					double min = cis.readDouble();
					double max = cis.readDouble();
					long minReal = cis.readLong();
					long maxReal = cis.readLong();
					long countNanValue = cis.readLong();
					long countMissValue = cis.readLong();
					long countTotal = cis.readLong();
					long countPositiveInfinity = cis.readLong();
					long countNegativInfinity = cis.readLong();
				}

			}
			cis.close();
			bis.close();
			is.close();
			// Set only after a complete decode, so an exception leaves it false and the next call
			// reads again.
			this.isGetSrt = true;
		}
	}
	
	/**
	 * Fills topItems for numeric columns from rows 10-20, or from offsets[0] to offsets[1]. Each
	 * column holds min(large_k, count) values.
	 */
	private void GetTop100() throws Exception {
		if(this.isSimpleSummary){
			throw new Exception("this is simple summary result!");
		}else{
			this.GetSRT();
			OdpsTable table = new OdpsTable(srtTableName);
			String tmp;
			if (offsets == null) {
				tmp = StatReadTable.readTableThread(table,this.srtPartition+"_srt_cov", 10, 20);
			} else {
				tmp = StatReadTable.readTableThread(table,this.srtPartition+"_srt_cov", offsets[0], offsets[1]);
			}
			InputStream is = new ByteArrayInputStream(Base64.decodeBase64(tmp));
			BufferedInputStream bis = new BufferedInputStream(is, 1024 * 1024);
			DataInputStream_LittleEndian cis = new DataInputStream_LittleEndian(bis);
			// In this layout, String and Date entries contribute no bytes. Unmapped numeric
			// entries skip up to 100 longs, bounded by their stored count.
			if (this.offsetLeg != null) {
				for (int j = 0; j < this.allNameCols.length; j++) {
					int idx = j;
					idx = OrderStat.findIndexFromName(this.colNames,this.allNameCols[j]);
					Class dataType1 = this.allColsType[j];
					if (String.class == dataType1 || Date.class == dataType1) {
						// nothing
					} else {
						if (idx != -1) {
							int large = this.large_k;
							// Sizes the read to the values the column actually has: with
							// large_k=100 and count 37, exactly 37 longs are read.
							if (this.src[idx].count < this.large_k) {
								large = (int) this.src[idx].count;
							}
							this.src[idx].topItems = new Object[large];
							// Double columns store raw bit patterns decoded with longBitsToDouble;
							// every other type keeps the boxed Long.
							if (Double.class == this.src[idx].dataType) {
								for (int k = 0; k < large; k++) {
									this.src[idx].topItems[k] = new Double(
											Double.longBitsToDouble(cis.readLong()));
								}
							} else
								for (int k = 0; k < large; k++) {
									this.src[idx].topItems[k] = cis.readLong();
								}
						} else {
							long large = 100L;
							if (this.count[j] < large) {
								large = this.count[j];
							}
							for (int k = 0; k < large; k++) {
								cis.readLong();
							}
						}
					}
				}
			} else {
				for (int j = 0; j < this.colNames.length; j++) {
					int idx = j;
					// Columns with zero count, or of String or Date type, have no bytes here;
					// skipping them keeps the following columns aligned.
					if(this.src[idx].count ==0 || this.src[idx].dataType == String.class || this.src[idx].dataType == Date.class){
						// nothing
					}else{
						int large = this.large_k;
						if (this.src[idx].count < this.large_k) {
							large = (int) this.src[idx].count;
						}
						src[idx].topItems = new Object[large];
						if (Double.class == this.src[idx].dataType) {
							for (int k = 0; k < large; k++) {
								src[idx].topItems[k] = new Double(Double.longBitsToDouble(cis.readLong()));
								}
						} else
							for (int k = 0; k < large; k++) {
								src[idx].topItems[k] = cis.readLong();
							}
					}
				}
			}
			cis.close();
			bis.close();
			is.close();
		}
	}

	/**
	 * Mirrors GetTop100 for bottomItems: it reads rows 20-30, or offsets[1] to offsets[2], taking
	 * min(small_k, count) values per column.
	 */
	private void GetBot100() throws Exception {
		if(this.isSimpleSummary){
			throw new Exception("this is simple summary result!");
		}else{
			this.GetSRT();
			OdpsTable table = new OdpsTable(srtTableName);
			String tmp;
			if (offsets == null) {
				tmp = StatReadTable.readTableThread(table,this.srtPartition+"_srt_cov", 20, 30);
			} else {
				tmp = StatReadTable.readTableThread(table,this.srtPartition+"_srt_cov", offsets[1], offsets[2]);
			}
			InputStream is = new ByteArrayInputStream(Base64.decodeBase64(tmp));
			BufferedInputStream bis = new BufferedInputStream(is, 1024 * 1024);
			DataInputStream_LittleEndian cis = new DataInputStream_LittleEndian(bis);
			if (this.offsetLeg != null) {
				for (int j = 0; j < this.allNameCols.length; j++) {
					int idx = j;
					idx = OrderStat.findIndexFromName(this.colNames,this.allNameCols[j]);
					Class dataType1 = this.allColsType[j];
					if (String.class == dataType1 || Date.class == dataType1) {
						// nothing
					} else {
						if (idx != -1) {
							int small = this.small_k;
							if (this.src[idx].count < this.small_k ) {
								small = (int) this.src[idx].count;
							}
							src[idx].bottomItems = new Object[small];
							if (Double.class == this.src[idx].dataType) {
								for (int k = 0; k < small; k++) {
									src[idx].bottomItems[k] = new Double(Double.longBitsToDouble(cis.readLong()));
								}
							} else {
								for (int k = 0; k < small; k++) {
									src[idx].bottomItems[k] = cis.readLong();
								}
							}
						} else {
							// Unmapped entries skip min(small_k, stored count) longs to stay
							// aligned.
							long small = this.small_k;
							if (this.count[j] < this.small_k) {
								small = this.count[j];
							}
							for (int k = 0; k < small; k++) {
								cis.readLong();
							}
						}
					}
				}
			} else {
				for (int j = 0; j < this.colNames.length; j++) {
					int idx = j;
					int small = this.small_k;
					// Zero-count, String and Date columns have no bottom values in this layout and
					// are skipped.
					if(this.src[idx].count ==0  || this.src[idx].dataType == String.class || this.src[idx].dataType == Date.class){
						// nothing
					}else{
						if (this.src[idx].count  < small ) {
							small = (int) this.src[idx].count;
						}
						src[idx].bottomItems = new Object[small];
						if (Double.class == this.src[idx].dataType) {
							for (int k = 0; k < small; k++) {
								src[idx].bottomItems[k] = new Double(Double.longBitsToDouble(cis.readLong()));
							}
						} else {
							for (int k = 0; k < small; k++) {
								src[idx].bottomItems[k] = cis.readLong();
							}
						}
					}
				}
			}
			cis.close();
			bis.close();
			is.close();
		}
	}
	/**
	 * Builds an all-String table with one row per displayed public field of SummaryResultCol and
	 * one column per summarised column, after a "Statistics" label column. Every field whose name
	 * is in the exclusion list is left out.
	 */
	public MTable toMTableNoCov() throws IllegalArgumentException, IllegalAccessException, Exception {
		if (this.src.length == 0) {
			throw new Exception("Empty Summary Result Table");
		} else {
			this.GetSRT();
			// Java does not define the order getFields returns, so the row order follows whatever
			// the runtime gives.
			Field[] t = this.src[0].getClass().getFields();
			ArrayList<String> notVariable = new ArrayList();
			notVariable.add("colNames");
			notVariable.add("dataType");
			notVariable.add("maxReal");
			notVariable.add("minReal");
			notVariable.add("mode");
			notVariable.add("modeString");
			notVariable.add("Large_k");
			notVariable.add("Small_k");
			notVariable.add("kLargeReal");
			notVariable.add("kSmallReal");
			notVariable.add("itemCount");
			notVariable.add("itemInt");
			notVariable.add("itemLong");
			notVariable.add("itemFloat");
			notVariable.add("itemDouble");
			notVariable.add("itemShort");
			notVariable.add("itemByte");
			notVariable.add("itemString");
			notVariable.add("freqConfig");
			notVariable.add("freqCount");
			notVariable.add("histoData");
			notVariable.add("mode");
			notVariable.add("modeDouble");
			notVariable.add("topItems");
			notVariable.add("bottomItems");

			ArrayList<Field> DisplaySRC = new ArrayList();
			for (int i = 0; i < t.length; ++i) {
				if (!notVariable.contains(t[i].getName())) {
					DisplaySRC.add(t[i]);
				}
			}
			int lenSRC = DisplaySRC.size();
			int rowMTable = lenSRC;
			Class[] colTypeMTable = new Class[this.src.length + 1];
			colTypeMTable[0] = String.class;

			for (int i = 1; i < colTypeMTable.length; ++i) {
				colTypeMTable[i] = String.class;
			}

			Object[][] dataMTable = new Object[rowMTable][this.src.length + 1];

			for (int i = 0; i < lenSRC; ++i) {
				dataMTable[i][0] = DisplaySRC.get(i).getName();
			}

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			for (int k = 1; k < this.src.length + 1; ++k) {
				Class type = this.src[k - 1].dataType;
				int i;
				String name;
				// Date columns: counts print as doubles (5 becomes "5.0"), min and max as
				// formatted timestamps, mean as a timestamp built from its millisecond value, and
				// every other field as "NaN".
				if (type == Date.class) {
					for (i = 0; i < lenSRC; ++i) {
						name = DisplaySRC.get(i).getName();
						if (name.equals("count") || name.equals("countNanValue") || name.equals("countMissValue")
								|| name.equals("countPositiveInfinity") || name.equals("countNegativInfinity")
								|| name.equals("countTotal")) {
							double e = ((Long) DisplaySRC.get(i).get(this.src[k - 1])).doubleValue();
							dataMTable[i][k] = String.valueOf(e);
						} else if (name.equals("min")) {
							dataMTable[i][k] = dateFormat.format(this.src[k - 1].min);
						} else if (name.equals("max")) {
							dataMTable[i][k] = dateFormat.format(this.src[k - 1].max);
						} else if (name.equals("mean")) {
							dataMTable[i][k] = dateFormat.format(new Date((long) this.src[k - 1].mean));
						} else {
							dataMTable[i][k] = String.valueOf(Double.NaN);
						}
					}
				} else {
					// Other columns: counts as doubles, min, max and range from their
					// double-valued fields, and everything else through the field's own string
					// form.
					for (i = 0; i < lenSRC; ++i) {
						name = DisplaySRC.get(i).getName();
						if (name.equals("count") || name.equals("countNanValue") || name.equals("countMissValue")
								|| name.equals("countPositiveInfinity") || name.equals("countNegativInfinity")
								|| name.equals("countTotal")) {
							double e = ((Long) DisplaySRC.get(i).get(this.src[k - 1])).doubleValue();
							dataMTable[i][k] = String.valueOf(e);
						} else if (name.equals("min")) {
							dataMTable[i][k] = String.valueOf(this.src[k - 1].minDouble);
						} else if (name.equals("max")) {
							dataMTable[i][k] = String.valueOf(this.src[k - 1].maxDouble);
						} else if (name.equals("range")) {
							dataMTable[i][k] = String.valueOf(this.src[k - 1].rangeDouble);
						} else {
							dataMTable[i][k] = String.valueOf(DisplaySRC.get(i).get(this.src[k - 1]));
						}
					}
				}
			}

			// The header is "Statistics" followed by every column name in order.
			String[] colNameMTable = new String[this.colNames.length + 1];
			colNameMTable[0] = "Statistics";
			System.arraycopy(this.colNames, 0, colNameMTable, 1,this.colNames.length);
			return new MTable(colNameMTable, colTypeMTable, dataMTable);
		}
	}

	/**
	 * Returns a one-column table of the column's bottom items. String columns, and columns with no
	 * bottom items, give an empty table of the same type.
	 */
	public MTable getMTableBottom100(String colName) throws Exception {

		SummaryResultCol srctemp = this.col(colName);
		Class[] colType = new Class[1];
		colType[0] = srctemp.dataType;

		MTable mt = new MTable(new String[] { colName },colType);

		if (String.class == srctemp.dataType) {
			return mt;
		}
		if (srctemp.bottomItems == null || srctemp.bottomItems.length == 0) {
			return mt;
		} else {
			Object[] r = srctemp.bottomItems;
			if (r.length == 0) {
			}
			Object[][] data = new Object[r.length][1];
			for (int i = 0; i < r.length; i++) {
				data[i][0] = r[i];
			}
			mt = new MTable(new String[] { colName }, colType, data);
			return mt;
		}

	}

	/**
	 * Rows of the top or bottom table: at least 100, more when a column holds more items.
	 */
	private int itemRows(String[] colNames, boolean top) throws Exception {
		// Starts at 100 rows and grows to the longest list. For example, lists of 37 and 150 items
		// give 150 rows.
		int rows = 100;
		for (String colName : colNames) {
			Object[] r = top ? this.col(colName).topItems : this.col(colName).bottomItems;
			if (r != null && r.length > rows) {
				rows = r.length;
			}
		}
		return rows;
	}

	/**
	 * Puts the bottom items of every non-String column side by side; Date columns are kept.
	 * Missing lists leave their column null.
	 */
	public MTable getMTableBottom100() throws Exception {
		ArrayList<Class> noStringColType = new ArrayList<Class>();
		ArrayList<String> noStringColNams = new ArrayList<String>();
		for (int i = 0; i < this.colNames.length; i++) {
			if (String.class == this.col(i).dataType) {
				continue;
			} else {
				noStringColType.add(this.col(i).dataType);
				noStringColNams.add(this.colNames[i]);
			}
		}
		String[] colNamesTemp = new String[noStringColNams.size()];
		for (int i = 0; i < colNamesTemp.length; i++) {
			colNamesTemp[i] = noStringColNams.get(i);
		}
		Class[] colTypeTemp = new Class[colNamesTemp.length];
		for (int i = 0; i < colNamesTemp.length; i++) {
			Class tmp = noStringColType.get(i);
			// Short columns are declared as boolean.class in the result table, while their cells
			// are copied unchanged.
			if (tmp == short.class || tmp == Short.class) {
				colTypeTemp[i] = boolean.class;
			} else {
				colTypeTemp[i] = tmp;
			}
		}
		// Shorter columns leave null cells.
		Object[][] data = new Object[itemRows(colNamesTemp, false)][colNamesTemp.length];
		for (int i = 0; i < colNamesTemp.length; i++) {
			Object[] r = this.col(colNamesTemp[i]).bottomItems;
			if (r == null) {
				continue;
			} else {
				if (colTypeTemp[i] == boolean.class) {
					for (int j = 0; j < r.length; j++) {
						data[j][i] = r[j];
					}
				} else {
					for (int j = 0; j < r.length; j++) {
						data[j][i] = r[j];
					}

				}
			}
		}
		return new MTable(colNamesTemp, colTypeTemp, data);
	}

	/**
	 * Top-item counterpart of the single-column bottom table, with the same empty-table cases.
	 */
	public MTable getMTableTop100(String colName) throws Exception {
		SummaryResultCol srctemp = this.col(colName);
		Class[] colType = new Class[1];
		colType[0] = srctemp.dataType;

		MTable mt = new MTable(new String[] { colName },
				colType);

		if (String.class == this.col(colName).dataType) {
			return mt;
		}
		Object[] r = this.col(colName).topItems;
		if (r == null || r.length == 0) {
			return mt;
		} else {
			Object[][] data = new Object[r.length][1];
			for (int i = 0; i < r.length; i++) {
				data[i][0] = r[i];
			}
			mt = new MTable(new String[] { colName }, colType, data);
			return mt;
		}
	}

	/**
	 * Top-item counterpart of the all-column bottom table, with the same type substitution and
	 * null padding.
	 */
	public MTable getMTableTop100() throws Exception {
		ArrayList<Class> noStringColType = new ArrayList<Class>();
		ArrayList<String> noStringColNams = new ArrayList<String>();
		for (int i = 0; i < this.colNames.length; i++) {
			if (String.class == this.col(i).dataType) {
				continue;
			} else {
				noStringColType.add(this.col(i).dataType);
				noStringColNams.add(this.colNames[i]);
			}
		}
		String[] colNamesTemp = new String[noStringColNams.size()];
		for (int i = 0; i < colNamesTemp.length; i++) {
			colNamesTemp[i] = noStringColNams.get(i);
		}
		Class[] colTypeTemp = new Class[colNamesTemp.length];
		for (int i = 0; i < colNamesTemp.length; i++) {
			Class tmp = noStringColType.get(i);
			if (tmp == short.class || tmp == Short.class) {
				colTypeTemp[i] = boolean.class;
			} else {
				colTypeTemp[i] = tmp;
			}
		}
		Object[][] data = new Object[itemRows(colNamesTemp, true)][colNamesTemp.length];
		for (int i = 0; i < colNamesTemp.length; i++) {
			Object[] r = this.col(colNamesTemp[i]).topItems;
			if (r == null) {
				continue;
			} else {
				if (colTypeTemp[i] == boolean.class) {
					for (int j = 0; j < r.length; j++) {
						data[j][i] = r[j]; 
					}
				} else {
					for (int j = 0; j < r.length; j++) {
						data[j][i] = r[j];
					}

				}
			}
		}
		return new MTable(colNamesTemp, colTypeTemp, data);
	}

	/**
	 * Keeps only columns that are neither String nor Date. For example, types (Double, String,
	 * Long) give numericColIdx [0, 2], k=2, and columns "Column Names", a, b, with each row
	 * labelled by its column name.
	 */
	public MTable getCovMTable() throws Exception {
		double[][] cov = getCov();
		int length = this.colNames.length;
		int[] numericColIdx = new int[length];
		int k = 0;
		for (int i = 0; i < length; ++i) {
			if ((String.class == this.col(i).dataType)|| (Date.class == this.col(i).dataType)) {
				continue;
			}
			numericColIdx[k] = i;
			k++;
		}
		String covColNames[] = new String[k + 1];
		covColNames[0] = "Column Names";

		Class[] colTypes = new Class[k + 1];
		colTypes[0] = String.class;
		for (int i = 0; i < k; i++)
			colTypes[i + 1] = Double.class;

		Object[][] data = new Object[k][k + 1];
		for (int i = 0; i < k; ++i) {
			covColNames[i + 1] = this.colNames[numericColIdx[i]];
			data[i][0] = this.colNames[numericColIdx[i]];
			for (int j = 0; j < k; ++j) {
				data[i][j + 1] = cov[numericColIdx[i]][numericColIdx[j]];
			}
		}

		return new MTable(covColNames, colTypes, data);

	}

	/**
	 * Same layout as getCovMTable, filled from getCorr instead.
	 */
	public MTable getCorrelatioCoefficentMTable() throws Exception {
		double[][] cov = getCorr();
		int length = this.colNames.length;
		int[] numericColIdx = new int[length];
		int k = 0;
		for (int i = 0; i < length; ++i) {
			if ((String.class == this.col(i).dataType)|| (Date.class == this.col(i).dataType)) {
				continue;
			}
			numericColIdx[k] = i;
			k++;
		}
		String covColNames[] = new String[k + 1];
		covColNames[0] = "Column Names";

		Class[] colTypes = new Class[k + 1];
		colTypes[0] = String.class;
		for (int i = 0; i < k; i++)
			colTypes[i + 1] = Double.class;

		Object[][] data = new Object[k][k + 1];
		for (int i = 0; i < k; ++i) {
			covColNames[i + 1] = this.colNames[numericColIdx[i]];
			data[i][0] = this.colNames[numericColIdx[i]];
			for (int j = 0; j < k; ++j) {
				data[i][j + 1] = cov[numericColIdx[i]][numericColIdx[j]];
			}
		}

		return new MTable(covColNames, colTypes, data);
	}

	/**
	 * One row per column and one Object column per requested statistic. Each name is resolved
	 * through StatisticsVariable.valueOf and evaluated on that column's summary.
	 */
	public MTable getSubSRT(String[] statisticVar) throws Exception{
		int length = statisticVar.length;
		String[] colNamesTemp = new String[length+1];
		colNamesTemp[0] = "colName";
		for(int i = 0; i < length; i++){
			colNamesTemp[i+1] = statisticVar[i];
		}
		Class[] colTypes = new Class[length+1];
		colTypes[0] = String.class;
		for(int i = 1; i < length+1; i++){
			colTypes[i] = Object.class;
		}
		Object[][] data = new Object[colNames.length][length+1];
		for(int i = 0; i < colNames.length;i++){
			data[i][0] = colNames[i]; 
		}
		for(int i = 0; i < colNames.length;i++){
			SummaryResultCol src = col(colNames[i]);
			for(int j = 0; j < length; j++){
				data[i][j+1] = StatisticsVariable.value(StatisticsVariable.valueOf(statisticVar[j]), src);
			}

		}
		return new MTable(colNamesTemp,colTypes,data);
		
	}
	/**
	 * Builds a one-column in-memory table that shares this table's SummaryResultCol object, so
	 * changes to it show in both tables. isGetSrt is already true, so nothing is read again.
	 */
	public SummaryResultTable getSRTByColumn(String colName) throws Exception{
		SummaryResultTable srt;
		srt = new SummaryResultTable(new String[] { colName });
		srt.SetSummaryResultCol(this.col(colName), 0);
		return srt;
	}
}
