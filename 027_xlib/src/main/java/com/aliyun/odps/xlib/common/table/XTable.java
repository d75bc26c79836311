/*
 * Wraps one of two backing tables behind a single API: an in-memory MTable built from arrays,
 * column/type/data triples or row lists, or a remote OdpsTable loaded by name. The flag field
 * records which backing is active, and accessors branch on it, sending flag 1 to the MTable and
 * anything else to the OdpsTable. MTable constructors go through initMTable, which clears the
 * remote side and the name, while the OdpsTable constructor copies the remote table's name.
 */
package com.aliyun.odps.xlib.common.table;

import com.aliyun.odps.xlib.util.XUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class XTable {
	private MTable mt = null;
	private OdpsTable odpsTable = null;
	/**
	 * Only 1 and 3 are ever set; getters test 1 == flag for MTable mode and 3 == flag for the
	 * remote table.
	 */
	private int flag = 0; // 1: mtable; 3:odpstable

	public String tableName = null;

	// matrix 等，所有类型都在XTable里实现构造函数
	public XTable() throws Exception {
		initMTable(new MTable());
	}

	public XTable(double[] col) throws Exception {
		initMTable(new MTable(col));
	}
	public XTable(float[] col) throws Exception {
		initMTable(new MTable(col));
	}

	public XTable(long[] col) throws Exception {
		initMTable(new MTable(col));
	}

	public XTable(int[] col) throws Exception {
		initMTable(new MTable(col));
	}

	public XTable(short[] col) throws Exception {
		initMTable(new MTable(col));
	}

	public XTable(byte[] col) throws Exception {
		initMTable(new MTable(col));
	}


	public XTable(Object [] col) throws Exception {
		initMTable(new MTable(col));
	}

	/**
	 *
	 * @param colNames
	 * @param colTypes Only for elements "string", "double", "bigint", "float", "null"
	 * @param data
	 * @throws Exception
	 */
	public XTable(String[] colNames, String[] colTypes, Object[][] data) throws Exception {
		initMTable(new MTable(colNames, colTypes, data));
	}

	public XTable(String[] colNames, Class[] colTypes, List<Object[]> dataList) throws Exception {

		// transpose the row list into column-major data
		int n = dataList.get(0).length;
		int m = dataList.size();
		Object[][] data = new Object[n][m];
		for (int i=0; i<n; i++) {
			for (int j=0; j<m; j++) {
				data[i][j] = dataList.get(j)[i];
			}
		}
		initMTable(new MTable(colNames, colTypes, data));
	}

	public XTable(Object[][] data) throws Exception {

		initMTable(new MTable(data));
	}

	/**
	 * Loads an Odps table.
	 *
	 * @param tableName
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws ClassNotFoundException
	 */
	public XTable(String tableName) throws IOException, FileNotFoundException,
			ClassNotFoundException, Exception {
		// Delegates to the OdpsTable constructor, so the instance ends up in remote mode with the
		// remote table's name.
		this(new OdpsTable(tableName));
	}

	public XTable(MTable mTable) {
		initMTable(mTable);
	}


	public XTable(String colName, double[] data) throws Exception {
		initMTable(new MTable(colName, data));
	}

	public XTable(String[] colNames, double[][] data) throws Exception {
		initMTable(new MTable(colNames, data));
	}

	public XTable(OdpsTable det) {
		flag = 3;
		mt = null;
		odpsTable = det;
		tableName = det.tableName;
	}

	public String getTableName() {
		String t = "";
		// Only a remote table has a name here; MTable mode passes an empty string on.
		if (3 == flag) {
			t = odpsTable.getTableName();
		}
		return XUtil.getNotNullString(t);
	}

	public String[] getColComments() {
		if (3 == flag) {
			return odpsTable.getColComments();
		} else {
			// MTable mode has no comments, so callers get an array of nulls sized to the column
			// count.
			return new String[getColNum()];
		}
	}

	public String[] getColNames() {
		if (1 == flag) {
			return mt.colNames;
		} else {
			return odpsTable.getColNames();
		}
	}

	public Class[] getColTypes() throws Exception {
		if (1 == flag) {
			return mt.colTypes;
		} else {
			return odpsTable.getTypes();
		}
	}


	public int getColNum() {
		if (1 == flag) {
			return mt.getColumnCount();
		} else {
			return odpsTable.getColNum();
		}
	}

	public boolean isRemote() throws Exception {
		if (isMTable()) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isMTable() {
		return 1 == flag;
	}

	public boolean isOdpsTable() {
		return 3 == flag;
	}

	public MTable getMTable() throws Exception {
		if (isMTable()) {
			return mt;
		} else {
			// Thrown without a message when the active backing is not an MTable.
			throw new Exception();
		}
	}

	public OdpsTable getOdpsTable() throws Exception {
		if (isOdpsTable()) {
			return odpsTable;
		} else {
			throw new Exception();
		}
	}

	public String __repr__() {
		StringBuilder sbd = new StringBuilder();

		// Both branches build the same text, for example "This XTable has 2 columns and 5
		// records." followed by "Columns: a, b". The first name is appended before the loop so
		// that separators fall only between names.
		if (3 == flag) {
			String[] colNames = odpsTable.getColNames();

			sbd.append("This XTable has ");
			sbd.append(odpsTable.getColNum());
			sbd.append(" columns and ");
			sbd.append(odpsTable.getRecordCount());
			sbd.append(" records.\n");
			sbd.append("Columns: ");
			sbd.append(colNames[0]);
			for (int i = 1; i < colNames.length; i++) {
				sbd.append(", ");
				sbd.append(colNames[i]);
			}
		} else {
			sbd.append("This XTable has ");
			sbd.append(mt.colNames.length);
			sbd.append(" columns and ");
			sbd.append(mt.getRowCount());
			sbd.append(" records.\n");
			sbd.append("Columns: ");
			sbd.append(mt.colNames[0]);
			for (int i = 1; i < mt.colNames.length; i++) {
				sbd.append(", ");
				sbd.append(mt.colNames[i]);
			}
		}

		return sbd.toString();
	}

	@Override
	public XTable clone() throws CloneNotSupportedException {
		// The copy wraps a clone of the MTable and is always in MTable mode.
		return new XTable(mt.clone());
	}

	/**
	 *
	 * @param name
	 * @return the index(column number) of the column having the given name or -100 if not found
	 */
	public int findIndexFromName(String name) {
		// The loop does not stop at a match, so the last match wins: names {a, b, a} searched for
		// a give 2, and -100 marks no match.
		int idx = -100;
		String[] colNames = getColNames();
		for (int i=0; i<colNames.length; i++) {
			if(name.equals(colNames[i])) {
				idx = i;
			}
		}
		return idx;
	}


	private void initMTable(MTable mtable) {
		// Clears the remote side and the name so the instance is consistently in MTable mode.
		flag = 1;
		mt = mtable;
		odpsTable = null;
		tableName = "";
	}

}
