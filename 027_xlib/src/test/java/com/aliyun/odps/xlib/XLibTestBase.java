/*
 * Base for the tests: it opens one session per JVM over a local warehouse in a temporary directory
 * and offers helpers. The helpers build tables from "name type" column specs and append rows,
 * optionally into one string partition. They also list the submitted XLib tasks for a method, so a
 * test can compare counts before and after a call and read the newest task's parameters.
 */
package com.aliyun.odps.xlib;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.Task;
import com.aliyun.odps.Warehouse;
import com.aliyun.odps.task.XLibTask;
import com.aliyun.odps.xlib.session.OdpsSession;

/** Opens the session once on the local service stand-in, in a fresh warehouse. */
public abstract class XLibTestBase {

    protected static final String PROJECT = "xlibtest";

    @BeforeClass
    public static void openSession() throws Exception {
        // Guarded so that test classes run in one JVM share the first session and warehouse rather
        // than reopening.
        if (OdpsSession.getOdps() == null) {
            // The warehouse directory is set before the session opens.
            System.setProperty(Warehouse.PROPERTY, Files.createTempDirectory("xlib-wh").toString());
            OdpsSession.init("http://127.0.0.1:1/api", "id", "key", PROJECT);
        }
    }

    /** Creates a table of the given columns ("name type") and rows. */
    protected static void table(String name, String[] cols, Object[]... rows) throws Exception {
        partitionedTable(name, cols, null, rows);
    }

    /** As table(), with the rows in the partition part ("k=v", string partition column k) when given. */
    protected static void partitionedTable(String name, String[] cols, String part, Object[]... rows)
            throws Exception {
        TableSchema schema = new TableSchema();
        if (part != null) {
            // The partition column is named by the text before '=' and is always a string.
            schema.addPartitionColumn(new Column(part.split("=")[0], OdpsType.STRING));
        }
        for (String c : cols) {
            // Specs must be exactly "name type" separated by one space; the type is upper-cased to
            // match the OdpsType constant, e.g. "bigint" becomes BIGINT.
            String[] nt = c.split(" ");
            schema.addColumn(new Column(nt[0], OdpsType.valueOf(nt[1].toUpperCase())));
        }
        // An existing table is kept and its schema is not rebuilt, so a second call with another
        // partition adds rows to the same table.
        if (!OdpsSession.getOdps().tables().exists(PROJECT, name)) {
            OdpsSession.getOdps().tables().create(PROJECT, name, schema);
        }
        List<Object[]> list = new ArrayList<Object[]>();
        for (Object[] r : rows) {
            list.add(r);
        }
        // An empty PartitionSpec stands for an unpartitioned table.
        Warehouse.appendRows(PROJECT, name, part == null ? new PartitionSpec() : new PartitionSpec(part), list);
    }

    /** The XLib tasks submitted so far with the given method, oldest first. */
    protected static List<XLibTask> submitted(String method) {
        List<XLibTask> list = new ArrayList<XLibTask>();
        // All instances of the project are scanned on each call, so the list grows as tests submit
        // jobs.
        Iterator<Instance> it = OdpsSession.getOdps().instances().iterator(PROJECT);
        try {
            while (it.hasNext()) {
                for (Task t : it.next().getTasks()) {
                    if (t instanceof XLibTask && method.equals(((XLibTask) t).getMethod())) {
                        list.add((XLibTask) t);
                    }
                }
            }
        } catch (OdpsException e) {
            // Rethrown as an assertion error so callers need not declare OdpsException.
            throw new AssertionError(e);
        }
        return list;
    }

    /**
     * Fails the test when no task of the method exists; otherwise returns the last listed, the
     * most recent one.
     */
    protected static XLibTask last(String method) {
        List<XLibTask> l = submitted(method);
        assertTrue("no " + method + " submitted", !l.isEmpty());
        return l.get(l.size() - 1);
    }
}
