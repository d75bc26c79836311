/*
 * Runs the connector end to end in a Flink mini cluster. Tests create ODPS tables, write rows
 * through Flink SQL or the tunnel, and read them back to compare. The warehouse folder and the
 * cluster are class rules shared by every test, so each test uses table names of its own. insert
 * drives the sink checks for the batch and stream tunnel options. The other tests cover the SQL
 * source, lookup joins, an OdpsSource built by hand, the legacy factory options and option errors.
 */
package com.alibaba.ververica.connectors.odps;

import com.alibaba.ververica.connectors.odps.newsource.OdpsSource;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.type.TypeInfoFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.flink.api.common.RuntimeExecutionMode;
import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.runtime.testutils.MiniClusterResourceConfiguration;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.StatementSet;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.test.util.MiniClusterWithClientResource;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;
import org.apache.flink.util.ExceptionUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The connector's jobs in a Flink mini cluster against the local warehouse stand-in. */
public class OdpsConnectorTest {

	private static final String PROJECT = "demo";
	/**
	 * The tunnel endpoint is null, so createTableTunnel sets no tunnel endpoint of its own.
	 */
	private static final OdpsConf CONF = new OdpsConf("id", "key", "http://localhost/api", PROJECT, null);

	/**
	 * One temporary folder serves every test, so table names must differ between tests.
	 */
	@ClassRule
	public static final TemporaryFolder WAREHOUSE = new TemporaryFolder();

	/**
	 * One task manager with four slots. The source test's parallelism of 2 fits within them.
	 */
	@ClassRule
	public static final MiniClusterWithClientResource CLUSTER = new MiniClusterWithClientResource(
			new MiniClusterResourceConfiguration.Builder().setNumberTaskManagers(1).setNumberSlotsPerTaskManager(4).build());

	@BeforeClass
	public static void pointWarehouse() {
		// Class rules wrap @BeforeClass methods, so the folder already exists when getRoot is
		// called here.
		System.setProperty("odps.local.warehouse", WAREHOUSE.getRoot().getPath());
	}

	private static void createTable(String name) throws Exception {
		TableSchema schema = new TableSchema();
		schema.addColumn(new Column("id", OdpsType.BIGINT));
		schema.addColumn(new Column("name", OdpsType.STRING));
		schema.addColumn(new Column("score", OdpsType.DOUBLE));
		// ds is the only partition column. The data columns id, name and score sit at indexes 0, 1
		// and 2, which rows and the split test's upload rely on.
		schema.addPartitionColumn(new Column("ds", OdpsType.STRING));
		OdpsUtils.initOdps(CONF).tables().create(PROJECT, name, schema);
	}

	private static String sinkDdl(String flinkTable, String odpsTable, String extraOptions) {
		// ds comes last as an ordinary Flink column. extraOptions must start with a comma, because
		// it is appended after accessKey.
		return "CREATE TABLE " + flinkTable + " (id BIGINT, name STRING, score DOUBLE, ds STRING) WITH ("
				+ "'connector'='odps', 'endPoint'='http://localhost/api', 'project'='" + PROJECT + "', "
				+ "'tableName'='" + odpsTable + "', 'accessId'='id', 'accessKey'='key'" + extraOptions + ")";
	}

	/**
	 * Three rows over two ds values: one row for the first value and two for the second. Dynamic
	 * partitioning should therefore give partitions of one row and two rows.
	 */
	private static final String VALUES =
			" VALUES (CAST(1 AS BIGINT), 'a', 1.5, '20240101'), (CAST(2 AS BIGINT), 'b', 2.5, '20240102'), "
					+ "(CAST(3 AS BIGINT), 'c', 3.5, '20240102')";

	/** The rows of a partition as "id,name,score", sorted, read through the tunnel. */
	private static List<String> rows(String table, String partition) throws Exception {
		TableTunnel.DownloadSession session = OdpsUtils.createTableTunnel(CONF)
				.createDownloadSession(PROJECT, table, new PartitionSpec(partition));
		List<String> rows = new ArrayList<>();
		// Reads records 0 through getRecordCount, which is the whole partition; read returns null
		// at the end.
		try (RecordReader reader = session.openRecordReader(0, session.getRecordCount())) {
			for (Record r = reader.read(); r != null; r = reader.read()) {
				// Only the three data columns go into the string; the partition value is left out.
				rows.add(r.get(0) + "," + r.get(1) + "," + r.get(2));
			}
		}
		// Sorted so that the assertions do not depend on record order within the partition.
		Collections.sort(rows);
		return rows;
	}

	private static void insert(String extraOptions, String suffix) throws Exception {
		// The suffix keeps the batch and stream runs on separate tables, since the warehouse is
		// shared.
		createTable("static_" + suffix);
		createTable("dynamic_" + suffix);
		StreamTableEnvironment tEnv = StreamTableEnvironment.create(StreamExecutionEnvironment.getExecutionEnvironment());
		// A key with a value names one fixed partition, while the bare 'ds' on the next line names
		// the column that supplies each row's partition.
		tEnv.executeSql(sinkDdl("static_sink", "static_" + suffix, ", 'partition'='ds=20240301'" + extraOptions));
		tEnv.executeSql(sinkDdl("dynamic_sink", "dynamic_" + suffix, ", 'partition'='ds'" + extraOptions));
		// Both inserts go into one statement set and run as a single job. await blocks until that
		// job ends, before the tunnel reads.
		StatementSet inserts = tEnv.createStatementSet();
		inserts.addInsertSql("INSERT INTO static_sink" + VALUES);
		inserts.addInsertSql("INSERT INTO dynamic_sink" + VALUES);
		inserts.execute().await();

		// The static partition takes every row; dynamic partitions come from the ds field.
		assertEquals(Arrays.asList("1,a,1.5", "2,b,2.5", "3,c,3.5"), rows("static_" + suffix, "ds=20240301"));
		assertEquals(Collections.singletonList("1,a,1.5"), rows("dynamic_" + suffix, "ds=20240101"));
		assertEquals(Arrays.asList("2,b,2.5", "3,c,3.5"), rows("dynamic_" + suffix, "ds=20240102"));
	}

	@Test
	public void insertWritesStaticAndDynamicPartitionsThroughBatchTunnel() throws Exception {
		// Same checks as the stream run, with numFlushThreads set to 2.
		insert(", 'numFlushThreads'='2'", "batch");
	}

	@Test
	public void insertWritesStaticAndDynamicPartitionsThroughStreamTunnel() throws Exception {
		// Same rows and checks as the batch run. Only the options differ, so both write paths must
		// give identical partition contents.
		insert(", 'useStreamTunnel'='true', 'zorderColumns'='id'", "stream");
	}

	@Test
	public void selectReadsWrittenRowsBack() throws Exception {
		createTable("round_trip");
		StreamTableEnvironment tEnv = StreamTableEnvironment.create(StreamExecutionEnvironment.getExecutionEnvironment());
		// The writer declares dynamic ds partitioning, while src sets no partition option. The
		// expected rows show that the read covers both partitions.
		tEnv.executeSql(sinkDdl("t", "round_trip", ", 'partition'='ds'"));
		tEnv.executeSql("INSERT INTO t" + VALUES).await();
		tEnv.executeSql(sinkDdl("src", "round_trip", ""));

		List<String> read = new ArrayList<>();
		// ds is selected first, so it comes back as field 0 even though it is last in the DDL.
		try (CloseableIterator<Row> it = tEnv.executeSql("SELECT ds, id, name, score FROM src").collect()) {
			it.forEachRemaining(r -> read.add(r.toString()));
		}
		Collections.sort(read);
		assertEquals(Arrays.asList("+I[20240101, 1, a, 1.5]", "+I[20240102, 2, b, 2.5]", "+I[20240102, 3, c, 3.5]"), read);
	}

	@Test
	public void lookupJoinFindsCachedRows() throws Exception {
		createTable("dim");
		StreamTableEnvironment tEnv = StreamTableEnvironment.create(StreamExecutionEnvironment.getExecutionEnvironment());
		tEnv.executeSql(sinkDdl("dim_writer", "dim", ", 'partition'='ds'"));
		tEnv.executeSql("INSERT INTO dim_writer" + VALUES).await();
		// With maxCountPerReader at 1, the lookup must still find rows in both partitions, as the
		// expected joins show.
		tEnv.executeSql(sinkDdl("dim_table", "dim", ", 'maxCountPerReader'='1'"));

		List<String> joined = new ArrayList<>();
		// Keys 1 and 3 exist in dim and key 9 does not. The inner join drops z, so two rows are
		// expected, each with its ds.
		try (CloseableIterator<Row> it = tEnv.executeSql("SELECT p.tag, d.name, d.ds FROM (SELECT k, tag, PROCTIME() AS pt "
				+ "FROM (VALUES (CAST(1 AS BIGINT), 'x'), (CAST(3 AS BIGINT), 'y'), (CAST(9 AS BIGINT), 'z')) AS v(k, tag)) AS p "
				+ "JOIN dim_table FOR SYSTEM_TIME AS OF p.pt AS d ON p.k = d.id").collect()) {
			it.forEachRemaining(r -> joined.add(r.toString()));
		}
		Collections.sort(joined);
		assertEquals(Arrays.asList("+I[x, a, 20240101]", "+I[y, c, 20240102]"), joined);
	}

	@Test
	public void odpsSourceReadsSplitsOfEveryPartition() throws Exception {
		createTable("splits");
		TableTunnel tunnel = OdpsUtils.createTableTunnel(CONF);
		// Two partitions, ds=1 and ds=2, each get five rows, ten in all.
		OdpsUtils.initOdps(CONF).tables().get(PROJECT, "splits").createPartition(new PartitionSpec("ds=1"));
		OdpsUtils.initOdps(CONF).tables().get(PROJECT, "splits").createPartition(new PartitionSpec("ds=2"));
		List<String> expected = new ArrayList<>();
		for (String ds : Arrays.asList("1", "2")) {
			TableTunnel.UploadSession upload = tunnel.createUploadSession(PROJECT, "splits", new PartitionSpec("ds=" + ds));
			try (RecordWriter writer = upload.openRecordWriter(0)) {
				for (long id = 0; id < 5; id++) {
					Record r = upload.newRecord();
					// Index 0 is id and index 1 is name; score stays null.
					r.set(0, id);
					r.set(1, "n" + id);
					writer.write(r);
					// The expected string puts ds first, matching the source's field order of ds,
					// id, name.
					expected.add(ds + "," + id + ",n" + id);
				}
			}
			// The try block has already closed the writer when commit runs.
			upload.commit();
		}

		org.apache.flink.table.api.TableSchema flinkSchema = org.apache.flink.table.api.TableSchema.builder()
				.field("ds", DataTypes.STRING()).field("id", DataTypes.BIGINT()).field("name", DataTypes.STRING()).build();
		ODPSColumn[] columns = OdpsUtils.validateAndGetProjectCols(OdpsUtils.getOdpsTableSchema(CONF, "splits"), flinkSchema);
		// The produced type is built from the same Flink schema as the columns array, so field
		// positions line up.
		InternalTypeInfo<RowData> type = InternalTypeInfo.of((RowType) flinkSchema.toPhysicalRowDataType().getLogicalType());
		// Both partitions are listed explicitly, so splits from each must be read.
		OdpsSource source = new OdpsSource(CONF, true, "splits", null, Arrays.asList("ds=1", "ds=2"), columns,
				new OdpsCompressOption(), type, 2, 1000, 1, 10, true);

		StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
		// BATCH mode lets the bounded job finish, and executeAndCollect's iterator then runs out
		// once all splits are read.
		env.setRuntimeMode(RuntimeExecutionMode.BATCH);
		List<String> read = new ArrayList<>();
		// Parallelism 2 gives two readers within the cluster's four slots.
		try (CloseableIterator<String> it = env.fromSource(source, WatermarkStrategy.noWatermarks(), "odps")
				.setParallelism(2)
				.map(r -> r.getString(0) + "," + r.getLong(1) + "," + r.getString(2)).executeAndCollect()) {
			it.forEachRemaining(read::add);
		}
		// Both lists are sorted, because readers can emit their splits in any order.
		Collections.sort(read);
		Collections.sort(expected);
		assertEquals(expected, read);
	}

	@Test
	public void legacySinkFactoryWritesStaticPartition() throws Exception {
		TableSchema schema = new TableSchema();
		schema.addColumn(new Column("id", OdpsType.BIGINT));
		schema.addColumn(new Column("name", OdpsType.STRING));
		// The DECIMAL(10,2) column checks that scale is kept, so 1.5 is written as 1.50.
		schema.addColumn(new Column("amount", TypeInfoFactory.getDecimalTypeInfo(10, 2)));
		schema.addPartitionColumn(new Column("ds", OdpsType.STRING));
		OdpsUtils.initOdps(CONF).tables().create(PROJECT, "legacy", schema);
		StreamTableEnvironment tEnv = StreamTableEnvironment.create(StreamExecutionEnvironment.getExecutionEnvironment());
		// The older property keys, 'connector.type' and lower-case names, select the legacy sink
		// factory with a static partition.
		tEnv.executeSql("CREATE TABLE legacy_sink (id BIGINT, name STRING, amount DECIMAL(10,2)) WITH ('connector.type'='odps', "
				+ "'endpoint'='http://localhost/api', 'project'='" + PROJECT + "', 'tablename'='legacy', "
				+ "'accessid'='id', 'accesskey'='key', 'partition'='ds=1')");
		// 12345678.91 uses all ten digits of DECIMAL(10,2): eight before the point and two after.
		tEnv.executeSql("INSERT INTO legacy_sink VALUES (CAST(1 AS BIGINT), 'a', CAST(1.5 AS DECIMAL(10,2))), "
				+ "(CAST(2 AS BIGINT), 'b', CAST(12345678.91 AS DECIMAL(10,2)))").await();
		assertEquals(Arrays.asList("1,a,1.50", "2,b,12345678.91"), rows("legacy", "ds=1"));
	}

	@Test
	public void optionErrorsFailWithTheConnectorsMessages() {
		StreamTableEnvironment tEnv = StreamTableEnvironment.create(StreamExecutionEnvironment.getExecutionEnvironment());
		tEnv.executeSql("CREATE TABLE no_table (id BIGINT) WITH ('connector'='odps', 'endpoint'='http://localhost/api', "
				+ "'project'='demo', 'accessid'='id', 'accesskey'='key')");
		// no_table sets no table name, so the insert must fail with a message naming tablename.
		assertFails(() -> tEnv.executeSql("INSERT INTO no_table VALUES (CAST(1 AS BIGINT))"), "tablename");

		// Setting both partition and startPartition must fail when the table is read, not at
		// CREATE TABLE.
		tEnv.executeSql(sinkDdl("conflict", "any", ", 'partition'='ds=1', 'startPartition'='ds=1', 'useNewApi'='true'"));
		assertFails(() -> tEnv.executeSql("SELECT * FROM conflict"),
				"'partition' and 'startPartition' can not be specified for ODPS source at the same time.");
	}

	private static void assertFails(Runnable job, String message) {
		try {
			job.run();
			// fail throws an AssertionError, which is not an Exception, so it escapes the catch
			// below and the test fails.
			fail("expected a failure naming " + message);
		} catch (Exception e) {
			// Passes when some throwable in the cause chain matches the message. Otherwise the
			// full stack trace becomes the failure text.
			assertTrue(ExceptionUtils.stringifyException(e), ExceptionUtils.findThrowableWithMessage(e, message).isPresent());
		}
	}
}
