/*
 * Holds the settings of a tensor model and stores them as one JSON row in the commonconf partition
 * of the model table. Write declares the model table's whole column layout when writing that row,
 * and Load reads the row back and copies each field into this object.
 */
package com.aliyun.odps.xlib.tensor;

import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.io.OdpsTableWriter;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;
import java.util.Date;

public class CommonPara {
	public String[] modColnames;
	public String[] modColTypes;
	public int coreRank;
	/** Core rank of each mode, where the model keeps them; coreRank is the largest of them. */
	public long[] coreRanks;
	public long[] modRanks;

	public String valColName;
	public String valColType;

	public CommonPara() {
	}

	public String toJson() {
		return XLibConstant.GSON.toJson(this);
	}

	/**
	 * Reads only the first record of the stringvalue column in that partition; fields missing from
	 * the JSON keep the defaults of a new CommonPara.
	 */
	public void Load(String modelName) throws Exception {
		OdpsTableInputStream otr = new OdpsTableInputStream(new OdpsTable(
				modelName), TensorConstant.CommonConf, 1,
				new String[] { "stringvalue" });
		ArrayList r = otr.getRecordTemplate();
		otr.read(r);
		otr.close();
		CommonPara cp = XLibConstant.GSON.fromJson(
				String.valueOf(r.get(0)), CommonPara.class);
		this.modColnames = cp.modColnames;
		this.modColTypes = cp.modColTypes;
		this.coreRank = cp.coreRank;
		this.coreRanks = cp.coreRanks;
		this.modRanks = cp.modRanks;
		this.valColType = cp.valColType;
		this.valColName = cp.valColName;
	}

	public void Write(String modelName) throws Exception {
		// Columns are five generic ones, then coreRank double columns u0 onward, then one long
		// column per mode, mod0 onward; coreRank 3 with two modes gives 10 columns. Only
		// stringvalue is filled, with this object's JSON, and every other cell stays null.
		String[] colNames = new String[5 + this.modRanks.length + this.coreRank];
		@SuppressWarnings("rawtypes")
		Class[] colTypes = new Class[colNames.length];
		colNames[0] = "stringvalue";
		colTypes[0] = String.class;
		colNames[1] = "longvalue";
		colTypes[1] = Long.class;
		colNames[2] = "doublevalue";
		colTypes[2] = Double.class;
		colNames[3] = "datevalue";
		colTypes[3] = Date.class;
		colNames[4] = "booleanvalue";
		colTypes[4] = Boolean.class;
		for (int i = 0; i < this.coreRank; i++) {
			colNames[5 + i] = TensorConstant.UColNamePrefix + String.valueOf(i);
			colTypes[5 + i] = Double.class;
		}
		for (int i = 0; i < this.modRanks.length; i++) {
			colNames[5 + this.coreRank + i] = TensorConstant.ModColNamePrefix
					+ String.valueOf(i);
			colTypes[5 + this.coreRank + i] = Long.class;
		}

		Object[][] data = new Object[1][colNames.length];
		for (int i = 0; i < colNames.length; i++) {
			data[0][i] = null;
		}
		data[0][0] = this.toJson();
		MTable mt = new MTable(colNames, colTypes, data);
		OdpsTableWriter.write(modelName, TensorConstant.CommonConf, mt);
	}
}
