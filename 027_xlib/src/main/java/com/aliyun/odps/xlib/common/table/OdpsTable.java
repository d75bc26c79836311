/*
 * Wraps one ODPS table: an instance loads its schema and copies the column names, comments and
 * value classes into parallel arrays, fetches and caches total and per-partition record counts on
 * first request, and lists partitions by running SHOW PARTITIONS. Static helpers build DDL
 * statements and run them through SQLExecutor to create, drop, rename and alter tables and
 * partitions. They check XLibSession's temp-table list to give temp tables a fixed lifecycle on
 * creation, and to drop them through a path that also removes them from that list. Partition
 * strings use the key=value/key=value form parsed by OdpsTablePartition.
 */
package com.aliyun.odps.xlib.common.table;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.TypeConvert;
import com.aliyun.odps.xlib.common.listener.EmptyJobEventListener;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.session.OdpsSession;
import com.aliyun.odps.xlib.session.XLibSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * 
 * Odps表对应的类
 * 
 * 
 */
public final class OdpsTable {

	/**
	 * Schema loaded by update; the column arrays and the delegating getters below read from it,
	 * and the constructor loads it before returning.
	 */
	public OdpsTableSchema otableschema = null;

	/**
	 * Parallel arrays indexed by column position and rebuilt together by update; the getters
	 * return these same arrays, so a caller who writes into them changes this object.
	 */
	public Class[] types;
	public String[] colNames;
	public String[] colComments;

	public String tableName;

	// 记录数
	private long recCount = -1;
	// 分区记录数
	private LinkedHashMap<String, Long> partitionCount = null;

	/**
	 * The name is lowercased and trimmed before the schema lookup, so " MyTab " is stored as
	 * "mytab"; any exception from update propagates, so no instance is built without a loaded
	 * schema.
	 */
	public OdpsTable(String tableName) throws Exception {
		this.tableName = tableName.toLowerCase().trim();
		update();
	}

	public List<Column> getColumns() {
		return otableschema.columns;
	}

	public String getComment() {
		return otableschema.getComment();
	}

	public String getProject() {
		return otableschema.getProject();
	}

	public long getLifeCycle() {
		return otableschema.getLifeCycle();
	}

	public String getOwner() {
		return otableschema.getOwner();
	}

	public Date getCreateTime() {
		return otableschema.getCreateTime();
	}

	public Date getLastModifiedTime() {
		return otableschema.getLastModifiedTime();
	}

	public boolean isVirtualView() {
		return otableschema.IsVirtualView();
	}

	public void update() throws Exception {
		otableschema = OdpsTableSchema.getTableSchema(tableName);

		List<Column> cols = otableschema.getColumns();

		colNames = new String[cols.size()];
		colComments = new String[cols.size()];
		types = new Class[cols.size()];

		// Each column's ODPS type is mapped to a Java class through TypeConvert, keeping index i
		// aligned across the three arrays.
		for (int i = 0; i < types.length; i++) {
			colNames[i] = cols.get(i).getName();
			colComments[i] = cols.get(i).getComment();
			types[i] = TypeConvert.odpsTypeToClass(cols.get(i).getType());
		}

		// Setting the count back to -1 makes the next getRecordCount query the table again instead
		// of returning a count cached before this refresh.
		recCount = -1;
	}

	/**
	 * 解析表名
	 * 
	 * 格式为 a.b, a 表示projectname, b表示tablename；如果没有projectname，则使用当前session的projectname
	 * 
	 * @param tableName
	 * @return [projectname, tablename]
	 */
	public static String[] parseTableName(String tableName) {
		String names[] = new String[2];

		// Example: "proj.tab" splits into ["proj", "tab"], while "tab" becomes [current session
		// project, "tab"]; the dot is escaped because split takes a regular expression.
		if (tableName.contains(".")) {
			names = tableName.split("\\.");
		} else {
			names[0] = OdpsSession.getPROJECT_NAME();
			names[1] = tableName;
		}

		return names;
	}

	public String[] getColNames() {
		return this.colNames;
	}

	public Class[] getTypes() {
		return this.types;
	}

	public String[] getColComments() {
		return this.colComments;
	}

	public String getColTypeByName(String colName) {
		for (int i = 0; i < this.colNames.length; i++) {
			// Only the argument is lowercased; stored names are compared exactly as the schema
			// gave them, and null is returned when no column matches.
			if (this.colNames[i].equals(colName.toLowerCase()))
				return TypeConvert.classToString(this.types[i]);
		}
		return null;
	}

	public Class getColClassByName(String colName) {
		for (int i = 0; i < this.colNames.length; i++) {
			if (this.colNames[i].equals(colName.toLowerCase()))
				return this.types[i];
		}
		return null;
	}

	public long getRecordCount() {
		// A negative count means not yet fetched; the query also fills partitionCount as a side
		// effect. If it throws, the trace is printed and -1 is returned, so the next call tries
		// again.
		if (this.recCount < 0) {
			try {
				OdpsInputData oid = new OdpsInputData(this.tableName);
				partitionCount = oid.getPartitionCount();
				this.recCount = oid.getRecordCount();

			}

			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.recCount;
	}

	public long getPartitionRecordCount(String partition) throws Exception,
			InterruptedException {
		// partitionCount is filled only by getRecordCount, so it is fetched first when missing.
		if (null == partitionCount) {
			getRecordCount();
		}

		List<String> partitionList = listPartitions();

		// The partition must equal one entry of listPartitions exactly, otherwise an exception is
		// raised before any counting.
		if (!partitionList.contains(partition)) {
			throw new Exception(partition + " does not exsit!");
		}

		long sumCount = 0;
		Set<String> keys = partitionCount.keySet();
		for (String key : keys) {
			// Sums the exact key and every key nested under it: for "dt=01" with "dt=01/hour=01"=5
			// and "dt=01/hour=02"=7 the total is 12, while "dt=010/hour=01" is skipped because the
			// prefix must be followed by a slash.
			if (key.equals(partition) || key.startsWith(partition + "/")) {
				sumCount += partitionCount.get(key);
			}
		}

		return sumCount;
	}

	/**
	 * 
	 * @param partition
	 *            格式为 (key1=value1,key2=value2, ...)/(keyx=valuex,keyy=,...)/...
	 * @param partitionList
	 *            partitionList为单层分区列表，不具有前缀匹配功能，为空 表示所有分区
	 * @return
	 * @throws Exception
	 * @throws InterruptedException
	 */
	public long getPartitionRecordCount(String partition,
			List<String> partitionList) throws Exception, InterruptedException {
		if (null == partitionCount) {
			getRecordCount();
		}
		// A null list falls back to the table's own partition list, as in the one-argument
		// overload; a supplied list is checked instead and no SHOW PARTITIONS is run.
		if (partitionList == null) {
			partitionList = listPartitions();
		}

		if (!partitionList.contains(partition)) {
			throw new Exception(partition + " does not exsit!");
		}

		long sumCount = 0;
		Set<String> keys = partitionCount.keySet();
		for (String key : keys) {
			if (key.equals(partition) || key.startsWith(partition + "/")) {
				sumCount += partitionCount.get(key);
			}
		}

		return sumCount;
	}

	/**
	 * 
	 * @param partitions
	 *            分区列表，为null 表示整张表
	 * @return
	 * @throws Exception
	 * @throws InterruptedException
	 */
	public long getPartitionsRecordCount(String[] partitions) throws Exception,
			InterruptedException {
		// Null means the whole table and returns the cached total, and an empty array returns 0
		// without any query; otherwise each entry is validated and summed, so one unknown
		// partition aborts the whole sum with an exception.
		if (null == partitions) {
			return getRecordCount();
		}

		if (partitions.length == 0) {
			return 0;
		}

		long cnt = 0;
		for (String partition : partitions) {
			cnt += getPartitionRecordCount(partition);
		}

		return cnt;
	}

	public int getColNum() {
		return this.colNames.length;
	}

	public String[] getDataColNames() {
		return getColNames();
	}

	public Class[] getDataColTypes() throws Exception {
		return getTypes();
	}

	public String getTableName() {
		return tableName;
	}

	public List<Column> getPartitionKeys() {
		return otableschema.getPartitionKeys();
	}

	/**
	 * Shorthand for an unpartitioned table; the chain ends in the five-argument create, with
	 * System.out as the output stream.
	 */
	public static void create(String tableName, String[] nameCols, Class[] types)
			throws Exception {
		OdpsTable.create(tableName, nameCols, types, null);
	}

	/**
	 * 创建Odps表
	 * 
	 * @param tableName
	 *            表名,支持<project>.<tablename>
	 * @param nameCols
	 *            名字列
	 * @param types
	 *            类型列
	 * @param otp
	 *            分区列
	 * @throws Exception
	 */
	public static void create(String tableName, String[] nameCols,
			Class[] types, List<Column> otp) throws Exception {

		OdpsTable.create(tableName, nameCols, types, otp, System.out);

	}

	private static OdpsType StringToOdpsType(String type) throws Exception {
		if (type == null || type.isEmpty())
			throw new Exception("Type should not be empty.");

		// Matching is trimmed and case-insensitive, so " BIGINT " maps to BIGINT; any other type
		// name throws.
		if (type.trim().compareToIgnoreCase("string") == 0)
			return OdpsType.STRING;
		else if (type.trim().compareToIgnoreCase("bigint") == 0)
			return OdpsType.BIGINT;
		else
			throw new Exception("Unsupport odps type.");
	}

	public static void createWithPartition(String tableName, String[] nameCols,
			Class[] types, String[] partitionKeys, String[] partitionKeysType)
			throws Exception {

		// Partition keys and their types must both be given or both be absent (null or empty):
		// both absent creates an unpartitioned table, only one given throws, and unequal lengths
		// throw below.
		if ((partitionKeys == null || partitionKeys.length == 0)
				|| (partitionKeysType == null || partitionKeysType.length == 0)) {
			if ((partitionKeys != null && partitionKeys.length != 0)
					|| (partitionKeysType != null && partitionKeysType.length != 0)) {
				throw new Exception("Partition keys and types is mismatch.");
			}

			create(tableName, nameCols, types, null);
			return;
		}

		if (partitionKeys.length != partitionKeysType.length)
			throw new Exception("Partiton keys and types is mismatch.");

		List<Column> otpk = new ArrayList<Column>();
		for (int i = 0; i < partitionKeys.length; i++) {
			otpk.add(new Column(partitionKeys[i], StringToOdpsType(partitionKeysType[i])));
		}

		create(tableName, nameCols, types, otpk);
	}

	public static void create(String tableName, String[] nameCols,
			Class[] types, List<Column> otp, PrintStream ps) throws Exception {
		// Names and types must pair up and at least one column is required, because the first
		// column is appended outside the comma loop.
		if (nameCols.length != types.length || nameCols.length == 0)
			throw new Exception("Wrong table column param!");

		StringBuilder sbd = new StringBuilder();
		// With partition columns the statement uses IF NOT EXISTS, so an existing table is left as
		// it is, and column names after the first are lowercased; the unpartitioned branch does
		// neither.
		if (null != otp && otp.size() > 0) {
			sbd.append("CREATE TABLE IF NOT EXISTS ");
			sbd.append(tableName);

			sbd.append(" ( ");
			sbd.append(nameCols[0]);
			sbd.append(" ");
			sbd.append(TypeConvert.classToString(types[0]));

			for (int i = 1; i < nameCols.length; i++) {

				sbd.append(", ");
				sbd.append(nameCols[i].toLowerCase());
				sbd.append(" ");
				sbd.append(TypeConvert.classToString(types[i]));
			}
			sbd.append(") ");

			// Partition columns are appended in list order, comma-separated, each written as its
			// name followed by its OdpsType's string form.
			sbd.append("Partitioned by (");
			sbd.append(otp.get(0).getName());
			sbd.append(" ");
			sbd.append(otp.get(0).getType());

			for (int i = 1; i < otp.size(); i++) {

				sbd.append(", ");
				sbd.append(otp.get(i).getName());
				sbd.append(" ");
				sbd.append(otp.get(i).getType());
			}
			sbd.append(")");

		} else {
			sbd.append("CREATE TABLE ");
			sbd.append(tableName);

			sbd.append(" ( ");
			sbd.append(nameCols[0]);
			sbd.append(" ");
			sbd.append(TypeConvert.classToString(types[0]));

			for (int i = 1; i < nameCols.length; i++) {

				sbd.append(", ");
				sbd.append(nameCols[i]);
				sbd.append(" ");
				sbd.append(TypeConvert.classToString(types[i]));
			}
			sbd.append(")");

		}

		String sql = sbd.toString();

		// 将临时表生命周期默认为3天
		if (XLibSession.isInTempTableNameList(tableName)) {
			sql += " LIFECYCLE " + "3";
		} else
			sql = addGlobalLifeCycle(sql);

		// Any LIFECYCLE clause has been appended before this terminating semicolon.
		sql += ";";

		SQLExecutor.execSQL(sql, ps, new EmptyJobEventListener());

	}

	private static String escapeLiteral(String value) {
		if (value == null)
			return null;
		// Backslashes are doubled before quotes are escaped; in the other order the backslash
		// added for a quote would itself be doubled. Example: a'b becomes a\'b and a\b becomes
		// a\\b, and null stays null.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Appends the session-wide lifecycle only when it is positive, so 0 or below leaves the
	 * statement without a LIFECYCLE clause. Both reads happen while OdpsSession.lock is held, and
	 * the finally block releases the lock even if a read throws.
	 */
	private static String addGlobalLifeCycle(String sql) {
		String str = sql;
		OdpsSession.lock.lock();
		try {
			if (OdpsSession.getGLOBALLIFYCYCLE() > 0)
				str += " LIFECYCLE "
						+ String.valueOf(OdpsSession.getGLOBALLIFYCYCLE());
		} finally {
			OdpsSession.lock.unlock();
		}
		return str;
	}

	/**
	 * 将表删除
	 * 
	 * @param tableName
	 * @throws Exception
	 */
	public static void drop(String tableName) throws Exception {
		// These overloads fill in System.out and an EmptyJobEventListener before reaching the
		// three-argument drop.
		OdpsTable.drop(tableName, System.out);
	}

	/**
	 * 删除表
	 * 
	 * @param tableName
	 * @param out
	 * @throws Exception
	 */
	public static void drop(String tableName, PrintStream out) throws Exception {

		OdpsTable.drop(tableName, out, new EmptyJobEventListener());
	}

	/**
	 * 删除表
	 * 
	 * @param tableName
	 * @param out
	 * @throws Exception
	 */
	public static void drop(String tableName, PrintStream out,
			JobEventListener jel) throws Exception {

		// Temp tables go through dropTempTable so they also leave XLibSession's temp list; other
		// tables get a plain DROP TABLE IF EXISTS, which does not fail on a missing table.
		if (XLibSession.isInTempTableNameList(tableName))
			OdpsTable.dropTempTable(tableName, out, jel);
		else {
			SQLExecutor.execSQL("DROP TABLE IF EXISTS " + tableName + ";", out,
					jel);
		}
	}

	public static void setLifeCycle(String tableName, int days)
			throws Exception {

		SQLExecutor.execSQL("ALTER TABLE " + tableName
				+ " SET LIFECYCLE " + days + ";", new EmptyJobEventListener());
	}

	/**
	 * 将临时性表从Odps中删除，并且在XLib的临时表队列中删除
	 * 
	 * @param tableName
	 * @param out
	 * @throws Exception
	 */
	public static void dropTempTable(String tableName, PrintStream out,
			JobEventListener jel) throws Exception {
		if (XLibSession.isInTempTableNameList(tableName)) {

			SQLExecutor.execSQL("DROP TABLE IF EXISTS " + tableName + ";", out,
					jel);

			// The list entry is removed only after the DROP statement returns; if execSQL throws,
			// the table stays listed.
			XLibSession.modifyOdpsTempTable(tableName, false);
		} else {
			// Names outside the temp list are rejected with an unchecked exception and nothing is
			// dropped.
			throw new RuntimeException("Only support XLib temp table!");
		}
	}

	/**
	 * 将临时性表从Odps中删除，并且在XLib的临时表队列中删除
	 * 
	 * @param tableName
	 * @throws Exception
	 */
	public static void dropTempTable(String tableName) throws Exception {

		OdpsTable
				.dropTempTable(tableName, System.out, new EmptyJobEventListener());
	}

	public static void dropTempTables(String[] tables) throws Exception {
		for (String table : tables) {
			OdpsTable.dropTempTable(table);
		}
	}

	public static void dropTempTables(List<String> list) throws Exception {
		// A null or empty list returns without running any statement; otherwise tables are dropped
		// in list order, and the first failure stops the rest.
		if (null == list || list.size() <= 0)
			return;

		String[] tables = list.toArray(new String[0]);
		OdpsTable.dropTempTables(tables);
	}

	/**
	 * 重命名当前表
	 * 
	 * @param newTableName
	 * @throws Exception
	 */
	public void renameTo(String newTableName) throws Exception {

		OdpsTable.rename(tableName, newTableName);
	}

	public static void rename(String oldTableName, String newTableName)
			throws Exception {

		// 如果是临时表，则先将该表生命周期设为最大值
		if (XLibSession.isInTempTableNameList(oldTableName)) {
			String sql = "ALTER TABLE " + oldTableName + " SET LIFECYCLE "
					+ Integer.MAX_VALUE + ";";
			SQLExecutor.execSQL(sql);
		}

		// The rename runs as a separate statement after the lifecycle change, so if it fails a
		// temp table keeps the maximum lifecycle.
		SQLExecutor.execSQL("ALTER TABLE " + oldTableName
				+ " RENAME TO " + newTableName + ";", System.out,
				new EmptyJobEventListener());

	}

	/**
	 * 删除分区
	 * 
	 * @param tableName
	 * 
	 * @param partition
	 *            格式为 dt=01/hour=01
	 */
	public static void dropPartitionStr(String tableName, String partition)
			throws Exception {
		dropPartitions(tableName, new String[] { partition });
	}

	/**
	 * 批量删除分区
	 * 
	 * @param partitions
	 *            格式为 dt=01/hour=01,dt=02/hour=02
	 */
	public static void dropPartitions(String tableName, String[] partitions)
			throws Exception {

		// Null or empty input runs nothing. One OdpsTablePartition is reused; fromPartitonStr
		// replaces its map on every call, so no pairs carry over between entries, and each
		// partition is dropped by its own statement.
		if (null == partitions || partitions.length == 0) {
			return;
		}

		OdpsTablePartition tmpTablePartiton = new OdpsTablePartition();
		for (int i = 0; i < partitions.length; i++) {
			tmpTablePartiton.fromPartitonStr(partitions[i]);
			OdpsTable.dropPartition(tableName,
					tmpTablePartiton);
		}
	}

	/**
	 * 删除一个分区
	 * 
	 * @param otp
	 * @throws Exception
	 */
	public void dropPartition(OdpsTablePartition otp) throws Exception {
		OdpsTable.dropPartition(tableName, otp);

	}

	/**
	 * 删除一个分区
	 * 
	 * @param tableName
	 * @param otp
	 * @throws Exception
	 */
	public static void dropPartition(String tableName, OdpsTablePartition otp)
			throws Exception {

		LinkedHashMap<String, String> map = otp.getPartitionPair();

		String sql = "ALTER TABLE " + tableName + " DROP PARTITION (";

		Set<String> key = map.keySet();
		// Keys keep the map's insertion order and values are quoted and escaped, and the trailing
		// comma is then cut off. Example: {dt=01, hour=02} on table t gives "ALTER TABLE t DROP
		// PARTITION (dt='01',hour='02');".
		for (Iterator it = key.iterator(); it.hasNext();) {
			String s = (String) it.next();
			sql += s;
			sql += "='";
			sql += escapeLiteral(map.get(s));
			sql += "'";
			sql += ",";
		}

		sql = sql.substring(0, sql.length() - 1);
		sql += ");";

		SQLExecutor.execSQL(sql, System.out, new EmptyJobEventListener());
	}

	/**
	 * 增加分区
	 * 
	 * @param tableName
	 * @param partition
	 *            格式为 dt=01/hour=01
	 */
	public static void addPartitionStr(String tableName, String partition)
			throws Exception {
		addPartitions(tableName, new String[] { partition });

	}

	/**
	 * 批量增加分区
	 * 
	 * @param partitons
	 *            格式为 dt=01/hour=01,dt=02/hour=02
	 */
	public static void addPartitions(String tableName, String[] partitons)
			throws Exception {
		if (null == partitons || partitons.length == 0) {
			return;
		}

		OdpsTablePartition tmpTablePartition = new OdpsTablePartition();
		for (int i = 0; i < partitons.length; i++) {
			tmpTablePartition.fromPartitonStr(partitons[i]);
			addPartition(tableName, tmpTablePartition);
		}

	}

	/**
	 * 增加分区
	 * 
	 * @param otp
	 * @throws Exception
	 */
	public void addPartition(OdpsTablePartition otp) throws Exception {
		OdpsTable.addPartition(tableName, otp);

	}

	/**
	 * 增加分区
	 * 
	 * @param tableName
	 * @param otp
	 * @throws Exception
	 */
	public static void addPartition(String tableName, OdpsTablePartition otp)
			throws Exception {
		LinkedHashMap<String, String> map = otp.getPartitionPair();

		String sql = "ALTER TABLE " + tableName + " ADD PARTITION (";

		Set<String> key = map.keySet();
		// Built the same way as in dropPartition; a single key dt=01 on table t gives "ALTER TABLE
		// t ADD PARTITION (dt='01');".
		for (Iterator it = key.iterator(); it.hasNext();) {
			String s = (String) it.next();
			sql += s;
			sql += "='";
			sql += escapeLiteral(map.get(s));
			sql += "'";
			sql += ",";
		}

		sql = sql.substring(0, sql.length() - 1);
		sql += ");";

		SQLExecutor.execSQL(sql, System.out, new EmptyJobEventListener());
	}

	/**
	 * 判断表是否存在
	 * 
	 * @param tableName
	 * @throws Exception
	 * @return true表示存在，false表示不存在
	 */
	public static boolean exists(String tableName) throws Exception {

		tableName = tableName.trim();

		String pName = OdpsSession.getPROJECT_NAME();
		String tName = tableName;

		// A dotted name selects the project, so "p.t" checks table t in project p; an empty part,
		// as in ".t", throws before the service call.
		if (tableName.contains(".")) {
			String[] names = tableName.split("\\.");
			pName = names[0];
			tName = names[1];
		}

		if (pName.isEmpty() || tName.isEmpty()) {
			throw new Exception("table name error!");
		}

		return OdpsSession.getOdps().tables().exists(pName, tName);
	}

	/**
	 * 判断是否存在n个表中的一个，project取第一个表名的project
	 * 
	 * @param tableNames
	 * @return
	 * @throws Exception
	 */
	public static boolean existsAnyTable(String[] tableNames) throws Exception {
		// Only the first name's project is listed. Every name, dotted or not, is matched by its
		// table part against that one project's table list, and the loop returns at the first
		// match.
		String[] names = parseTableName(tableNames[0]);
		String pname = names[0];

		List<String> namelist = OdpsSession.listTableNames(pname);

		for (String tableName : tableNames) {
			if (namelist.contains(parseTableName(tableName)[1]))

				return true;
		}

		return false;
	}

	/**
	 * 获取表的分区值，分区用"名称=值"的形式存储于List中 多级情况类似“pt1=a/pt2=xxxx”
	 * 
	 * @return 分区的字符串的列表
	 * @throws Exception
	 */
	public List<String> listPartitions() throws Exception, IOException,
			Exception {
		ArrayList<String> valuelist = new ArrayList<String>();

		String[] content = null;
		try {
			// A non-partitioned table makes SHOW PARTITIONS fail; that error is recognised by its
			// message text and becomes an empty list, while any other failure is rethrown.
			content = SQLExecutor.execSQL("SHOW PARTITIONS " + tableName + ";");
		} catch (Exception e) {
			String msg = e.getMessage();
			if (msg != null
					&& msg.contains("ODPS-0110031:Invalid object type")
					&& msg.contains("is not a partitioned table")) {
				return valuelist;
			} else {
				throw e;
			}
		}

		// content 列 partition
		BufferedReader br = new BufferedReader(new StringReader(content[0]));
		// Only the first result string is read, one partition per line, and reading stops at the
		// first blank line; lines are kept only when '=' appears after the first character.
		while (true) {
			String tempStr = br.readLine();
			if (tempStr == null || tempStr.trim().isEmpty())
				break;

			if (tempStr.indexOf("=") > 0) {
				valuelist.add(tempStr);
			}

		}

		return valuelist;
	}

	/**
	 * 获得表的所有分区信息，location为分区字符串，包括多级分区的情形;
	 * 
	 * @return
	 * @throws Exception
	 * @throws Exception
	 * @throws IOException
	 */
	public List<OdpsTablePartition> listPartitionsInfo() throws Exception,
			IOException, Exception {

		List<String> partitions = listPartitions();
		List<OdpsTablePartition> result = new ArrayList<OdpsTablePartition>();
		for (String part : partitions) {
			OdpsTablePartition partitionInfo = new OdpsTablePartition();
			LinkedHashMap<String, String> partitionPair = new LinkedHashMap<String, String>();
			// Example: "pt1=a/pt2=b" becomes the ordered pairs pt1→a and pt2→b, and the raw string
			// is kept as the location, so getLocation returns it unchanged.
			String[] splits = part.split("/");
			for (String split : splits) {
				String[] split1 = split.split("=");
				partitionPair.put(split1[0], split1[1]);
			}
			partitionInfo.setPartitionPair(partitionPair);
			partitionInfo.setLocation(part);
			result.add(partitionInfo);
		}
		return result;
	}

	public static void changeClumnNames(String tableName,
			String[] oldcolumnNames, String[] newcolumnNames) throws Exception {
		// All arguments are checked before any statement runs; the renames then run one statement
		// per pair in array order, so a failure partway leaves the earlier columns renamed.
		if (tableName.isEmpty() || oldcolumnNames == null
				|| newcolumnNames == null
				|| oldcolumnNames.length != newcolumnNames.length) {
			throw new Exception("invalid parameters!");
		} else {
			for (int i = 0; i < oldcolumnNames.length; i++) {
				SQLExecutor.execSQL("ALTER TABLE " + tableName
						+ " CHANGE COLUMN " + oldcolumnNames[i] + " RENAME TO "
						+ newcolumnNames[i] + ";");
			}
		}
	}

}
