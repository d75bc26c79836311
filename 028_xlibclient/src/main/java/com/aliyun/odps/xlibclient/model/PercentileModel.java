/*
 * Loads a percentile table whose third column holds double, long or date values and keeps the
 * values in the order they are read. It then takes min, Q1, median, Q3 and max from fixed
 * positions. load() runs init, checks the schema through OdpsTable and reads the rows through
 * OdpsTableInputStream. Until load succeeds, getPercentile and toString give nulls.
 */
package com.aliyun.odps.xlibclient.model;

import com.aliyun.odps.Odps;
import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlibclient.exception.ModelBadDataSchemaException;
import com.aliyun.odps.xlibclient.exception.ModelInternalErrorException;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

public class PercentileModel extends Model {
	private String percentileTable;
	private Class dataType;
	/**
	 * Sized for exactly 101 rows; the k-th row read is what getPercentile(k) returns. The values
	 * are never sorted, so the table's row order decides the percentiles.
	 */
	private Object[] items = new Object[101];

	public Object median;
	public Object Q1;
	public Object Q3;
	public Object min;
	public Object max;

	public PercentileModel(String percentileTable, Odps o) {
		super(o);
		this.percentileTable = percentileTable;

	}

	public PercentileModel(String percentileTable, String endpoint,
			String accessId, String accessKey, String project) {
		super(endpoint, accessId, accessKey, project);
		this.percentileTable = percentileTable;

	}

	/**
	 * Reads the 101 percentile values from the table. If an exception
	 * happens, the summary fields stay unset and the model is not marked
	 * as loaded.
	 */
	public void load() throws ModelBadDataSchemaException,
			ModelInternalErrorException {
		this.init();

		OdpsTable otable;
		try {
			otable = new OdpsTable(percentileTable);
		} catch (Exception e) {
			throw new ModelInternalErrorException(e.getMessage());
		}

		if (otable.getTypes().length != 3) {
			throw new ModelBadDataSchemaException(
					"percentile table col number is not 3");
		}
		this.dataType = otable.getTypes()[2];

		if (Double.class != dataType && Long.class != dataType
				&& Date.class != dataType) {
			throw new ModelBadDataSchemaException(
					"value type only supports double, long and date");
		}

		int n = 0;
		try {
			OdpsTableInputStream oti = new OdpsTableInputStream(percentileTable);
			ArrayList r = oti.getRecordTemplate();
			// A 102nd row would overflow items with ArrayIndexOutOfBoundsException, which the
			// catch below rewraps as ModelInternalErrorException. The count check after the loop
			// therefore only reports tables with too few rows.
			while (oti.read(r)) {
				if (Double.class == dataType) {
					items[n] = (Double) r.get(2);
				} else if (Long.class == dataType) {
					items[n] = (Long) r.get(2);
				} else if (Date.class == dataType) {
					items[n] = (java.util.Date) r.get(2);
				}
				n++;
			}
			oti.close();
		} catch (Exception e) {
			throw new ModelInternalErrorException(e.getMessage());
		}

		if (n != 101) {
			throw new ModelBadDataSchemaException(
					"item count in table is not 101");
		}

		// With n = 101 the median is index 50, Q1 is index 25 and Q3 is index 75.
		this.median = items[(n - 1) / 2];
		this.Q1 = items[(n - 1) / 4];
		this.Q3 = items[3 * (n - 1) / 4];
		this.min = items[0];
		// items.length - 1 is 100, the same index as n - 1, because n must equal 101 to get here.
		this.max = items[items.length - 1];

		this.loaded = true;
	}

	/**
	 * k outside 0 to 100 throws a RuntimeException with no message.
	 */
	public Object getPercentile(int k) {
		if (k >= 0 && k <= 100) {
			return items[k];
		} else {
			throw new RuntimeException();
		}
	}

	public String toString() {
		CharArrayWriter cw = new CharArrayWriter();
		PrintWriter pw = new PrintWriter(cw, true);
		pw.print("Min                 : ");
		pw.println(this.min);
		pw.print("Lower Quartile (Q1) : ");
		pw.println(this.Q1);
		pw.print("Median              : ");
		pw.println(this.median);
		pw.print("Upper Quartile (Q3) : ");
		pw.println(this.Q3);
		pw.print("Max                 : ");
		pw.println(this.max);
		for (int i = 0; i <= 100; i++) {
			pw.print(i);
			pw.print("% : ");
			pw.println(this.items[i]);
		}
		return cw.toString();
	}

}
