/*
 * Reads a simple-summary table, with one row per summarized column and every field a string, into
 * a map from column name to SimpleSummaryTable. The public getters call load() lazily: it runs
 * init, validates the schema with checkSchema, reads each row through readData and fill, then sets
 * loaded so later calls reuse the map. TableReader owns creating, opening, sizing and closing the
 * table. The constructors that take no partition pass "" to it.
 */
package com.aliyun.odps.xlibclient.model;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.xlib.common.io.OdpsTableReader;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlibclient.exception.ModelBadDataSchemaException;
import com.aliyun.odps.xlibclient.exception.ModelInternalErrorException;
import com.aliyun.odps.xlibclient.tools.TableReader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleSummaryModel extends Model {
	private TableReader tableReader;

	/**
	 * Keyed by the value of field 0; when two rows share a name, the row read last wins.
	 */
	private Map<String, SimpleSummaryTable> sstMap = new HashMap<String, SimpleSummaryTable>();

	public SimpleSummaryModel(String tableName, String partition, Odps o) {
		super(o);
		tableReader = new TableReader(tableName, partition);
	}

	public SimpleSummaryModel(String tableName, Odps o) {
		super(o);
		tableReader = new TableReader(tableName, "");
	}

	public SimpleSummaryModel(String tableName, String endpoint,
			String accessId, String accessKey, String project) {
		super(endpoint, accessId, accessKey, project);
		tableReader = new TableReader(tableName, "");
	}

	public SimpleSummaryModel(String tableName, String partition,
			String endpoint, String accessId, String accessKey, String project) {
		super(endpoint, accessId, accessKey, project);
		tableReader = new TableReader(tableName, partition);
	}

	/**
	 * load runs on every call but returns at once after the first success. An unknown column name
	 * throws ModelBadDataSchemaException rather than returning null.
	 */
	public SimpleSummaryTable getSimpleSummaryTable(String colName)
			throws ModelBadDataSchemaException, ModelInternalErrorException {
		load();
		SimpleSummaryTable tbl = sstMap.get(colName);
		if (tbl == null) {
			throw new ModelBadDataSchemaException(colName + " not found.");
		}
		return tbl;
	}

	public Set<String> getColNames() throws ModelBadDataSchemaException,
			ModelInternalErrorException {
		load();
		// Returns the HashMap's live key-set view, in no fixed order.
		return sstMap.keySet();
	}

	private void load() throws ModelInternalErrorException,
			ModelBadDataSchemaException {
		// init comes first so the session exists before TableReader touches the table.
		this.init();
		if (loaded) {
			return;
		}

		OdpsTable table = tableReader.create();
		checkSchema(table);
		OdpsTableReader reader = tableReader
				.open(SimpleSummaryTable.COL_NAMES);
		readData(reader);
		// If checkSchema or readData throws, close and loaded are both skipped. A later call then
		// repeats the whole load and writes into the same map.
		tableReader.close();
		this.loaded = true;
	}

	/**
	 * Requires exactly COL_NAMES.length columns, each of type STRING, each named like COL_NAMES at
	 * the same position, ignoring case.
	 */
	private void checkSchema(OdpsTable table) throws ModelBadDataSchemaException {
		List<Column> columns = table.getColumns();
		if (columns.size() != SimpleSummaryTable.COL_NAMES.length) {
			throw new ModelBadDataSchemaException(
					"Found simple summary column size:" + columns.size()
							+ ",should be:"
							+ SimpleSummaryTable.COL_NAMES.length);
		}
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).getType() != OdpsType.STRING) {
				throw new ModelBadDataSchemaException(
						"Found simple summary column is not STRING, column index:"
								+ i);
			}

			if (!columns.get(i).getName()
					.equalsIgnoreCase(SimpleSummaryTable.COL_NAMES[i])) {
				throw new ModelBadDataSchemaException(
						"Found simple summary column name:"
								+ columns.get(i).getName()
								+ ", but should be:"
								+ SimpleSummaryTable.COL_NAMES[i]);
			}
		}

	}

	/**
	 * The row count comes from tableReader.getTotalSize(), with one reader.next() per row. Any
	 * failure, including a schema error thrown by fill, is rewrapped as
	 * ModelInternalErrorException.
	 */
	private void readData(OdpsTableReader reader)
			throws ModelInternalErrorException, ModelBadDataSchemaException {
		for (int i = 0; i < tableReader.getTotalSize(); i++) {
			try {
				List records = reader.next();
				SimpleSummaryTable sst = fill(records);
				sstMap.put(sst.getColname(), sst);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ModelInternalErrorException(e.getMessage());
			}
		}
	}

	/**
	 * Null becomes an empty string, and other values are converted with toString and trimmed, so "
	 * 3.5 " becomes "3.5".
	 */
	private String getValue(Object o) {
		if (o == null) {
			return "";
		}

		return o.toString().trim();
	}

	/**
	 * Maps fields by position 0 through 24 in the order of the setters below. The columns opened
	 * from COL_NAMES must therefore come in this same order, or values land in the wrong
	 * properties.
	 */
	private SimpleSummaryTable fill(List records)
			throws ModelBadDataSchemaException {
		if (records.size() != SimpleSummaryTable.COL_NAMES.length) {
			throw new ModelBadDataSchemaException(
					"Found simple summary column size:" + records.size()
							+ ",should be:"
							+ SimpleSummaryTable.COL_NAMES.length);
		}

		SimpleSummaryTable sst = new SimpleSummaryTable();
		sst.setColname(getValue(records.get(0)));
		sst.setCount(getValue(records.get(1)));
		sst.setMissingcount(getValue(records.get(2)));
		sst.setNancount(getValue(records.get(3)));
		sst.setPositiveinfinitycount(getValue(records.get(4)));
		sst.setNegativeinfinitycount(getValue(records.get(5)));
		sst.setTotalcount(getValue(records.get(6)));
		sst.setMin(getValue(records.get(7)));
		sst.setMax(getValue(records.get(8)));
		sst.setMean(getValue(records.get(9)));
		sst.setVariance(getValue(records.get(10)));
		sst.setStandarddeviation(getValue(records.get(11)));
		sst.setStandarderror(getValue(records.get(12)));
		sst.setSkewness(getValue(records.get(13)));
		sst.setKurtosis(getValue(records.get(14)));
		sst.setMoment2(getValue(records.get(15)));
		sst.setMoment3(getValue(records.get(16)));
		sst.setMoment4(getValue(records.get(17)));
		sst.setCentralmoment2(getValue(records.get(18)));
		sst.setCentralmoment3(getValue(records.get(19)));
		sst.setCentralmoment4(getValue(records.get(20)));
		sst.setSum(getValue(records.get(21)));
		sst.setSum2(getValue(records.get(22)));
		sst.setSum3(getValue(records.get(23)));
		sst.setSum4(getValue(records.get(24)));

		return sst;
	}

}
