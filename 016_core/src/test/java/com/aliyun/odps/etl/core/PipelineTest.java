package com.aliyun.odps.etl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.etl.core.api.ETLCompilationException;
import com.aliyun.odps.etl.core.api.Loadable;
import com.aliyun.odps.etl.core.api.SingleSinkFactory;
import com.aliyun.odps.etl.core.data.Dataset;
import com.aliyun.odps.etl.core.data.DatasetException;
import com.aliyun.odps.etl.core.data.DatasetWriter;
import com.aliyun.odps.etl.core.data.Datasets;
import com.aliyun.odps.etl.core.data.SchemaBuilder;
import com.aliyun.odps.etl.core.extract.ReadCSV;
import com.aliyun.odps.etl.core.extract.ReadJDBC;
import com.aliyun.odps.etl.core.extract.ReadODPS;
import com.aliyun.odps.etl.core.load.LoadODPSContext;
import com.aliyun.odps.etl.core.load.LoadODPSMultiSinkFactory;
import com.aliyun.odps.etl.core.load.LoadODPSSingleSinkFactory;
import com.aliyun.odps.etl.core.load.WriteLineFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PipelineTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void warehouse() throws Exception {
        // Set once per class, before any test runs, to a temporary folder. All tests share it, so
        // each test uses its own table names.
        System.setProperty("odps.local.warehouse", tmp.newFolder("warehouse").getPath());
    }

    @Before
    public void connect() {
        // Datasets is re-initialised before each test with default project etl. Unprefixed names
        // resolve there: "admin" and "etl.admin" are the same table.
        Odps odps = new Odps(new AliyunAccount("id", "key"));
        odps.setDefaultProject("etl");
        Datasets.init(odps);
    }

    private static TableSchema salesSchema() {
        // pt is a partition column, not a data column, so rows() reads only id, name and amount.
        TableSchema schema = new SchemaBuilder().col("id", "BIGINT").col("name", "STRING").col("amount", "DOUBLE").build();
        schema.addPartitionColumn(new Column("pt", OdpsType.STRING));
        return schema;
    }

    private static List<String> rows(Dataset dataset) {
        List<String> rows = new ArrayList<String>();
        for (Record r : dataset.newReader()) {
            rows.add(r.getBigint("id") + "," + r.getString("name") + "," + r.getDouble("amount"));
        }
        // Sorted so the comparison does not depend on read order.
        Collections.sort(rows);
        return rows;
    }

    private static String csv(String name, String... lines) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return f.getPath();
    }

    @Test
    public void csvTransformLoadIntoPartition() throws Exception {
        Datasets.create("etl.sales", salesSchema());
        Dataset dataset = Datasets.create("etl.sales/pt=20260101");
        // The header row is skipped. Records name columns by position (c0, c1, c2), so c1 is the
        // name.
        String path = csv("sales.csv", "id;name;amount", "1;'apple';2.5", "2; pear ;3", "3;'drop me';0");

        LoadODPSSingleSinkFactory factory = new LoadODPSSingleSinkFactory(dataset,
            new LoadODPSContext("UTF-8", "yyyy-MM-dd HH:mm:ss", "UTC", null, 0));
        new Pipeline.Builder()
            .extract(new ReadCSV(Collections.singletonList(path), "UTF-8", ";", "'", Collections.<String>emptyList(), true, true))
            .transform(r -> {
                // The emptied record must not reach the table. Only rows 1 and 2 are expected
                // back.
                if ("drop me".equals(r.get("c1"))) {
                    r.removeAll();
                }
                return true;
            })
            .transform(r -> {
                r.put("c1", ((String) r.get("c1")).toUpperCase());
                return true;
            })
            .load(factory, 2)
            .build().execute();
        // Rows are read back only after commit.
        factory.commit();

        String config = csv("odps.conf", "access_id=id", "access_key=key", "end_point=http://127.0.0.1/api", "project_name=etl");
        ReadODPS back = new ReadODPS(config, "sales/pt=20260101", "UTF-8", false);
        List<String> rows = new ArrayList<String>();
        for (com.aliyun.odps.etl.core.api.Record r; (r = back.extractRecord()) != null; ) {
            rows.add(r.toString());
        }
        Collections.sort(rows);
        // Quotes are stripped from 'apple', spaces from " pear ", and 3 becomes 3.0 in the DOUBLE
        // column.
        assertEquals(Arrays.asList("{id=1, name=APPLE, amount=2.5}", "{id=2, name=PEAR, amount=3.0}"), rows);
    }

    @Test
    public void dispatchOnePartitionPerValue() throws Exception {
        Datasets.create("etl.fanout", salesSchema());
        String path = csv("fanout.csv", "1,a,1.0,x", "2,b,2.0,y", "3,c,3.0,x");
        Odps odps = new Odps(new AliyunAccount("id", "key"));
        odps.setDefaultProject("etl");
        LoadODPSMultiSinkFactory factory = new LoadODPSMultiSinkFactory(odps,
            new LoadODPSContext("UTF-8", "yyyy-MM-dd", "UTC", null));
        new Pipeline.Builder()
            .extract(new ReadCSV(Collections.singletonList(path), "UTF-8", ",", "\"", Collections.<String>emptyList(), false, false))
            .dispatch("c3", "etl.fanout/pt=%s", factory, 1)
            .build().execute();
        factory.commit();

        assertEquals(Arrays.asList("etl.fanout/pt='x'", "etl.fanout/pt='y'"), new ArrayList<String>(Datasets.list("etl.fanout")));
        assertEquals(Arrays.asList("1,a,1.0", "3,c,3.0"), rows(Datasets.load("etl.fanout/pt=x")));
        assertEquals(Arrays.asList("2,b,2.0"), rows(Datasets.load("etl.fanout/pt=y")));
    }

    @Test
    public void jdbcToWriteLine() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
        // ReadJDBC still sees the table.
        String url = "jdbc:h2:mem:etl;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE fruit(id INT, name VARCHAR(20))");
            st.execute("INSERT INTO fruit VALUES (1, 'apple'), (2, 'pear')");
        }
        // ReadJDBC is given the jar that holds org.h2.Driver.
        String jar = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // WriteLineFactory prints to System.out. The finally block restores it even if the
        // pipeline fails.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            new Pipeline.Builder()
                .extract(new ReadJDBC(url, "sa", "", "org.h2.Driver", jar, "SELECT id, name FROM fruit ORDER BY id"))
                .load(new WriteLineFactory())
                .build().execute();
        } finally {
            System.setOut(stdout);
        }
        // The platform line separator is normalised so the expectation holds everywhere. Values
        // are tab-separated.
        assertEquals("1\tapple\n2\tpear\n", out.toString("UTF-8").replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void datasetsAdmin() throws Exception {
        Datasets.create("admin", salesSchema());
        Datasets.create("admin/pt=1");
        // A partition can be created with a project prefix and a null schema once its table
        // exists.
        Datasets.create("etl.admin/pt=2", null);
        assertEquals(Arrays.asList("admin/pt='1'", "admin/pt='2'"), new ArrayList<String>(Datasets.list("admin")));
        // Listing a partition spec returns just that partition.
        assertEquals(Collections.singletonList("admin/pt='2'"), new ArrayList<String>(Datasets.list("admin/pt=2")));

        Dataset one = Datasets.load("admin/pt=1");
        try (DatasetWriter w = one.newWriter()) {
            w.write(one.recordBuilder().set("id", 7L).set("name", "kiwi").set("amount", 1.5).build());
        }
        assertEquals(Collections.singletonList("7,kiwi,1.5"), rows(one));

        // reset empties the partition but keeps it.
        Datasets.reset("admin/pt=1");
        assertTrue(Datasets.exists("admin/pt=1"));
        assertEquals(Collections.emptyList(), rows(Datasets.load("admin/pt=1")));

        Datasets.delete("admin/pt=2");
        assertFalse(Datasets.exists("admin/pt=2"));
        assertEquals(Collections.singletonList("admin/pt='1'"), new ArrayList<String>(Datasets.list("admin")));

        // Deleting the table removes its partitions too.
        Datasets.delete("admin");
        assertFalse(Datasets.exists("admin"));
        assertFalse(Datasets.exists("admin/pt=1"));
        try {
            Datasets.load("etl.no_such_table");
            fail("unknown table loaded");
        } catch (DatasetException e) {
            assertEquals("Can not load ODPS table: etl.no_such_table", e.getMessage());
        }
        try {
            // Creating a table needs a schema.
            Datasets.create("admin_new");
            fail("table created without schema");
        } catch (DatasetException e) {
            assertEquals("Try to create table without schema", e.getMessage());
        }
    }

    @Test
    public void readRecordsKeepTheirOwnRows() throws Exception {
        Datasets.create("etl.kept", new SchemaBuilder().col("id", "BIGINT").build());
        Dataset kept = Datasets.load("etl.kept");
        try (DatasetWriter w = kept.newWriter()) {
            w.write(kept.recordBuilder().set("id", 1L).build());
            w.write(kept.recordBuilder().set("id", 2L).build());
        }
        // Keeps the records themselves, not copies. A reader reusing one object would make both
        // read 2.
        List<Record> read = new ArrayList<Record>();
        for (Record r : kept.newReader()) {
            read.add(r);
        }
        assertEquals(2, read.size());
        assertEquals(Long.valueOf(1), read.get(0).getBigint("id"));
        assertEquals(Long.valueOf(2), read.get(1).getBigint("id"));
    }

    /**
     * The timeout turns a stalled pipeline into a failure instead of a hang.
     */
    @Test(timeout = 60000)
    public void bigInputBehindASlowSinkEndsAndClosesTheSink() throws Exception {
        // 100,002 records fill both queues (50,000 each) and the hands of the dispatcher and the loader
        int[] next = {0};
        AtomicInteger loaded = new AtomicInteger();
        boolean[] closed = {false};
        new Pipeline.Builder()
            .extract(() -> {
                if (next[0] == 100002) {
                    return null;
                }
                com.aliyun.odps.etl.core.api.Record r = new com.aliyun.odps.etl.core.api.Record();
                r.put("c0", next[0]++);
                return r;
            })
            .load(new SingleSinkFactory() {
                public Loadable getSink() {
                    return new Loadable() {
                        public void loadRecord(com.aliyun.odps.etl.core.api.Record record) {
                            // Only the first record sleeps 2 s, holding the loader while
                            // extraction runs ahead. Every record must still arrive, and the sink
                            // must be closed.
                            if (loaded.getAndIncrement() == 0) {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    throw new IllegalStateException(e);
                                }
                            }
                        }

                        public void close() {
                            closed[0] = true;
                        }
                    };
                }

                public void commit() {
                }
            })
            .build().execute();
        assertEquals(100002, loaded.get());
        assertTrue(closed[0]);
    }

    @Test
    public void badValueIsSkippedAndTheOtherRowsCommitted() throws Exception {
        Datasets.create("etl.prices", new SchemaBuilder().col("id", "BIGINT").col("name", "STRING").col("amount", "DOUBLE").build());
        LoadODPSSingleSinkFactory factory = new LoadODPSSingleSinkFactory(Datasets.load("etl.prices"),
            new LoadODPSContext("UTF-8", "yyyy-MM-dd", "UTC", null));
        new Pipeline.Builder()
            .extract(new ReadCSV(Collections.singletonList(csv("prices.csv", "1,apple,2.5", "2,pear,oops", "3,kiwi,1.0")),
                "UTF-8", ",", "\"", Collections.<String>emptyList(), false, false))
            .load(factory)
            .build().execute();
        factory.commit();
        assertEquals(Arrays.asList("1,apple,2.5", "3,kiwi,1.0"), rows(Datasets.load("etl.prices")));
    }

    @Test
    public void missingFieldLoadsAsNull() throws Exception {
        Datasets.create("etl.fruit", new SchemaBuilder().col("id", "BIGINT").col("name", "STRING").col("amount", "DOUBLE").build());
        LoadODPSSingleSinkFactory factory = new LoadODPSSingleSinkFactory(Datasets.load("etl.fruit"),
            new LoadODPSContext("UTF-8", "yyyy-MM-dd", "UTC", null));
        new Pipeline.Builder()
            .extract(new ReadCSV(Collections.singletonList(csv("fruit.csv", "1,apple,2.5", "2,pear", "3,kiwi,1.0")),
                "UTF-8", ",", "\"", Collections.<String>emptyList(), false, false))
            .load(factory)
            .build().execute();
        factory.commit();
        assertEquals(Arrays.asList("1,apple,2.5", "2,pear,null", "3,kiwi,1.0"), rows(Datasets.load("etl.fruit")));
    }

    @Test
    public void datetimesOfSeveralLoadersEachKeepTheirValue() throws Exception {
        Datasets.create("etl.events", new SchemaBuilder().col("id", "BIGINT").col("at", "DATETIME").build());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        long base = format.parse("2024-01-01 00:00:00").getTime();
        int[] next = {0};
        LoadODPSSingleSinkFactory factory = new LoadODPSSingleSinkFactory(Datasets.load("etl.events"),
            new LoadODPSContext("UTF-8", "yyyy-MM-dd HH:mm:ss", "Asia/Shanghai", null));
        new Pipeline.Builder()
            .extract(() -> {
                if (next[0] == 2000) {
                    return null;
                }
                com.aliyun.odps.etl.core.api.Record r = new com.aliyun.odps.etl.core.api.Record();
                r.put("c0", String.valueOf(next[0]));
                // The step is 3661000 ms, that is 1h1m1s. The 2000 values span about 84.7 days,
                // crossing hours and days.
                r.put("c1", format.format(new java.util.Date(base + next[0]++ * 3661000L)));
                return r;
            })
            .load(factory, 4)
            .build().execute();
        factory.commit();
        int count = 0;
        for (Record r : Datasets.load("etl.events").newReader()) {
            assertEquals(base + r.getBigint("id") * 3661000L, r.getDatetime("at").getTime());
            count++;
        }
        assertEquals(2000, count);
    }

    @Test
    public void multiLevelPartitionWrittenWithSlashes() throws Exception {
        TableSchema schema = new SchemaBuilder().col("line", "STRING").build();
        schema.addPartitionColumn(new Column("ds", OdpsType.STRING));
        schema.addPartitionColumn(new Column("hr", OdpsType.STRING));
        Datasets.create("etl.logs", schema);
        // A slash-separated two-level spec is listed as ds='1',hr='2'.
        Datasets.create("etl.logs/ds=1/hr=2");
        assertEquals(Collections.singletonList("etl.logs/ds='1',hr='2'"), new ArrayList<String>(Datasets.list("etl.logs")));
    }

    @Test(expected = ETLCompilationException.class)
    public void mistypedTimeZoneIsAnError() {
        // TimeZone.getTimeZone turns an unknown id into GMT. The context must reject the misspelt
        // id at construction.
        new LoadODPSContext("UTF-8", "yyyy-MM-dd", "Asia/Shanghia", null);
    }
}
