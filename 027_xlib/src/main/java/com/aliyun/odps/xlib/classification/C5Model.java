/*
 * Describes a C5 model stored in a table, without holding the model itself. The constructor parses
 * the table's xlib meta JSON and accepts only the c5 or c5xfold model names. It requires the
 * "type" and "isRule" parameters. It then reads one record from the "p=conf" partition: the first
 * value holds column counts, and the second holds the class attribute, the attribute names and the
 * class groups. The public fields are what toJson serializes; toString shows only the table name.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class C5Model implements ClassificationModelInterface{
	C5Model(String modelTableName) throws Exception {
		this.modelTableName = modelTableName;
		String json = XLibMeta.getXlibMeta(modelTableName);
		XLibMetaNode xmeta = XLibConstant.GSON.fromJson(json,
				XLibMetaNode.class);
		if (xmeta == null || xmeta.model == null) {
			throw new Exception("" + modelTableName + " is not c5 model");
		}
		// c5xfold sets isFolder and is also accepted as a C5 model by the check below.
		if (xmeta.model.name == XLibMetaModelNode.ModelName.c5xfold) {
			isFolder = true;
		}
		if (!isFolder && xmeta.model.name != XLibMetaModelNode.ModelName.c5) {
			throw new Exception("" + modelTableName + " is not c5 model");
		}

		outType = xmeta.model.para.get("type");
		if (outType == null || outType.isEmpty()) {
			throw new Exception("" + modelTableName + " is not complete !");
		}
		String rule = xmeta.model.para.get("isRule");
		if (rule == null || rule.isEmpty()) {
			throw new Exception("" + modelTableName + " is not complete !");
		}
		// Only exactly "1" turns isRule on; any other non-empty value leaves it false.
		if (rule.compareTo("1") == 0) {
			isRule = true;
		}
		OdpsTableInputStream xti = new OdpsTableInputStream(new OdpsTable(
				modelTableName), "p=conf", 1);
		ArrayList<Object> r = xti.getRecordTemplate();
		// Only the first record read from the conf partition is used.
		xti.read(r);
		xti.close();
		JsonObject colJsonObj = XLibConstant.GSON.fromJson(r.get(0).toString(), JsonObject.class);
		// getAsInt values are widened into the long fields.
		outColSize = colJsonObj.get("outColSize").getAsInt();
		modelColSize = colJsonObj.get("modelColSize").getAsInt();
		JsonObject colJsonObj2 = XLibConstant.GSON.fromJson(r.get(1).toString(), JsonObject.class);
		// All three keys must be present; otherwise the table is reported as incomplete or
		// outdated.
		if (colJsonObj2.has("classAttribute")
				&& colJsonObj2.has("attributes")
				&& colJsonObj2.has("classGroup")) {
			classAttribute = colJsonObj2.get("classAttribute").getAsString();
			// attributes
			JsonArray attributesArray = colJsonObj2.getAsJsonArray("attributes");
			attributes = new String[attributesArray.size()];
			for (int i = 0; i < attributesArray.size(); i++) {
				attributes[i] = attributesArray.get(i).getAsString();
			}
			// classGroup
			JsonArray classGroupArray = colJsonObj2.getAsJsonArray("classGroup");
			classGroup = new String[classGroupArray.size()];
			for (int i = 0; i < classGroupArray.size(); i++) {
				classGroup[i] = classGroupArray.get(i).getAsString();
			}

		} else {
			throw new Exception("" + modelTableName
					+ " is not complete or not the latest version!");
		}

	}

	/**
	 * These initializers run before the constructor body despite appearing after it, so they do
	 * not overwrite the values set above.
	 */
	public String modelTableName = null;
	public boolean isRule = false;
	public String outType = null;
	public boolean isFolder = false;
	public String[] attributes = null;
	public String[] classGroup = null;
	public String classAttribute = null;
	public long outColSize = 0;
	public long modelColSize = 0;
	
	public String getModelTableName() {
		return modelTableName;
	}

	@Override
	public String toString(){
		StringBuilder sbd = new StringBuilder();
		sbd.append("C5 Model\n");
		sbd.append("----------------------------------------\n");
		String tableNameInfo = "Model Table Name: " + modelTableName + "\n";
		sbd.append(tableNameInfo);
		return sbd.toString();
	}

	@Override
	public String toJson() {
		return XLibConstant.GSON.toJson(this);
	}
    
	@Override
	public String __repr__() {
		return this.toString();
	}
}
