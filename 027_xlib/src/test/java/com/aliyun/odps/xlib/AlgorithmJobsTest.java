package com.aliyun.odps.xlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.aliyun.odps.task.XLibTask;
import com.aliyun.odps.xlib.cluster.KMeans;
import com.aliyun.odps.xlib.common.table.OdpsTable;

public class AlgorithmJobsTest extends XLibTestBase {

    @BeforeClass
    public static void tables() throws Exception {
        Object[][] rows = new Object[8][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[] {(double) i, i < 4 ? 0.0 : 10.0, i < 4 ? "a" : "b"};
        }
        table("points", new String[] {"x double", "y double", "tag string"}, rows);
    }

    @Test
    public void kmeansSubmitsItsParameters() throws Exception {
        int before = submitted("mpi_job").size();
        KMeans.train("points", new int[] {0, 1}, null, 2, 20, 0.01, null, null, null, null,
                "km_idx", "km_center", "km_count");
        assertEquals(before + 1, submitted("mpi_job").size());
        String params = last("mpi_job").getParameters();
        assertTrue(params, params.contains("2 20 0.01 euclidean sample"));
        assertTrue(OdpsTable.exists("km_center"));
    }

    @Test
    public void kmeansRefusesBadArgumentsBeforeSubmitting() throws Exception {
        int before = submitted("mpi_job").size();
        try {
            KMeans.train("points", new int[] {0, 1}, null, 0, 20, 0.01, null, null, null, null, "a", "b", "c");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("centerCount"));
        }
        try {
            KMeans.train("points", new int[] {0, 5}, null, 2, 20, 0.01, null, null, null, null, "a", "b", "c");
            fail();
        } catch (Exception e) {
            assertEquals("selectedCols index error!", e.getMessage());
        }
        try {
            KMeans.train("points", new int[] {2}, null, 2, 20, 0.01, null, null, null, null, "a", "b", "c");
            fail();
        } catch (Exception e) {
            assertEquals("selectedCols only support double type!", e.getMessage());
        }
        assertEquals(before, submitted("mpi_job").size());
    }
}
