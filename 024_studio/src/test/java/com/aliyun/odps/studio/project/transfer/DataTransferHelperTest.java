/*
 * Runs the import and export of DataTransferHelper against a local warehouse directory. Each test
 * creates its own two-column table and writes a CSV file, imports the file through a panel set for
 * import, and reads the table back through a panel set for export. The warehouse, the UI manager
 * and the connection are set up once for the class and shared by both tests, so every test needs a
 * table name of its own.
 */
package com.aliyun.odps.studio.project.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.project.explorer.localrun.SdkTable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CSV files to and from a table of the service stand-in's warehouse, through the transfer form.
 */
public class DataTransferHelperTest {
    private static Odps odps;
    /**
     * The helper only needs some progress object here; this one overrides nothing.
     */
    private static final ProgressIndicator PROGRESS = new ProgressIndicator() {
    };

    @BeforeClass
    public static void warehouse() throws Exception {
        Path warehouse = Files.createTempDirectory("warehouse");
        // The warehouse path reaches the SDK through this system property; the directory created
        // next carries the default project's name, prj.
        System.setProperty("odps.local.warehouse", warehouse.toString());
        Files.createDirectories(warehouse.resolve("prj"));
        // The form builds its file field through the IDE's UI; the plain Swing defaults do here.
        StudioUIManager.getInstance().init((StudioUI) Proxy.newProxyInstance(StudioUI.class.getClassLoader(),
            new Class<?>[] {StudioUI.class}, (proxy, method, args) -> method.isDefault()
                ? InvocationHandler.invokeDefault(proxy, method, args) : null));
        odps = new Odps(new AliyunAccount("id", "key"));
        odps.setEndpoint("http://127.0.0.1:1/api");
        odps.setDefaultProject("prj");
    }

    private static SdkTable table(String name) throws Exception {
        TableSchema schema = new TableSchema();
        schema.addColumn(new Column("id", OdpsType.BIGINT));
        schema.addColumn(new Column("name", OdpsType.STRING));
        // The table's columns are id BIGINT and name STRING, which match the two fields of each
        // CSV line used below.
        odps.tables().create(name, schema);
        Table table = odps.tables().get(name);
        return new SdkTable(table);
    }

    private static DataTransferHelper helper(SdkTable table, boolean export, Path file) {
        // The export flag picks the direction: the file is read on import and written on export,
        // and the other panel arguments stay fixed for both tests.
        return new DataTransferHelper(odps, table, null, new DataTransferPanel(export, file.toString(), null, false, true, false));
    }

    @Test
    public void csvIntoTableAndBack() throws Exception {
        SdkTable table = table("t_round");
        StringBuilder csv = new StringBuilder();
        // The form reads at most 100 rows by default.
        for (int i = 1; i <= 100; i++) {
            // Lines run from "1,n1" to "100,n100", so the export checks below can test the first
            // and last rows.
            csv.append(i).append(",n").append(i).append('\n');
        }
        Path in = Files.createTempFile("in", ".csv");
        Files.write(in, csv.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(100, helper(table, false, in).importTable(PROGRESS).getSuccessNumber());

        Path out = Files.createTempFile("out", ".csv");
        DataTransferResult exported = helper(table, true, out).exportTable(PROGRESS);
        assertEquals(100, exported.getSuccessNumber());
        List<String> lines = Files.readAllLines(out);
        // The export writes one line per row, with the first and last rows in place.
        assertEquals(100, lines.size());
        assertEquals("1,n1", lines.get(0));
        assertEquals("100,n100", lines.get(99));
    }

    @Test
    public void rowsThatDontFitOverTheErrorLimitFailTheImport() throws Exception {
        SdkTable table = table("t_bad");
        Path in = Files.createTempFile("bad", ".csv");
        // The second line has three fields for a two-column table, so it cannot be written.
        Files.write(in, "1,a\n2,b,extra\n".getBytes(StandardCharsets.UTF_8));
        try {
            helper(table, false, in).importTable(PROGRESS);
            fail("the form tolerates no failed row");
        } catch (RuntimeException expected) {
        }
        // nothing of a failed import is committed, not even the rows before the bad one
        assertEquals(0, helper(table, true, Files.createTempFile("bad", ".out")).exportTable(PROGRESS).getSuccessNumber());
    }
}
