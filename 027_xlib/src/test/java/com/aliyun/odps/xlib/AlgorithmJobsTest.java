package com.aliyun.odps.xlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

import com.aliyun.odps.Odps;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.xlib.classification.evaluation.ConfusionMatrix;
import com.aliyun.odps.xlib.cluster.KMeans;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.recommendation.collaborativefilting.AlsCf;
import com.aliyun.odps.xlib.session.OdpsSession;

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
    public void sessionIsOpenOnTheProjectAndKeepsIt() throws Exception {
        assertEquals(PROJECT, OdpsSession.getProject().getName());
        assertTrue(new File("xlibsyslog").isDirectory());
        Odps other = new Odps(new AliyunAccount("id", "key"));
        other.setDefaultProject("another");
        other.setEndpoint("http://127.0.0.1:1/api");
        try {
            OdpsSession.init(other);
            fail();
        } catch (Exception e) {
            assertEquals("please use origin project!", e.getMessage());
        }
        assertEquals(PROJECT, OdpsSession.getPROJECT_NAME());
    }

    @Test
    public void confusionMatrixOfActualAndPredictedLabels() throws Exception {
        table("labels", new String[] {"actual string", "predicted string"},
                new Object[] {"a", "a"}, new Object[] {"a", "b"}, new Object[] {"b", "b"},
                new Object[] {"b", "b"}, new Object[] {"a", "a"}, new Object[] {"c", "a"});
        ConfusionMatrix cm = new ConfusionMatrix("labels", null, null);
        assertEquals(2.0, cm.numTruePositives(0), 0);
        assertEquals(1.0, cm.numFalseNegatives(0), 0);
        assertEquals(1.0, cm.numFalsePositives(0), 0);
        assertEquals(2.0, cm.numTrueNegatives(0), 0);
        assertEquals(2.0 / 3, cm.precision(0), 1e-12);
        assertEquals(1.0, cm.recall(1), 0);
        assertEquals(0.0, cm.truePositiveRate(2), 0);
        assertEquals(4.0 / 6, cm.accuracy(), 1e-12);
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
    public void alsCfTrainIndexesTheTriplesAndSubmitsTheTensorJob() throws Exception {
        table("ratings", new String[] {"usr string", "item string", "rating double"},
                new Object[] {"u1", "i1", 5.0}, new Object[] {"u1", "i2", 3.0}, new Object[] {"u2", "i1", 4.0});
        int before = submitted("mpi_job").size();
        try {
            AlsCf.train("ratings", null, new String[] {"usr", "item", "rating"}, 2, 5, 0.01, "als_model");
            fail("the model table is written by the service's tensor job");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("commonconf"));
        }
        assertEquals(before + 1, submitted("mpi_job").size());
        assertTrue(last("mpi_job").getParameters(), last("mpi_job").getParameters().contains("giga_tensor_train"));
    }

    @Test
    public void tableIsRenamedWithItsColumnsAndLifecycle() throws Exception {
        table("draft", new String[] {"a double", "b string"}, new Object[] {1.0, "x"});
        OdpsTable.setLifeCycle("draft", 3);
        OdpsTable.changeClumnNames("draft", new String[] {"a", "b"}, new String[] {"score", "tag"});
        new OdpsTable("draft").renameTo("final");
        assertFalse(OdpsTable.exists("draft"));
        OdpsTable renamed = new OdpsTable("final");
        assertEquals("[score, tag]", java.util.Arrays.toString(renamed.getColNames()));
        assertEquals(1L, renamed.getRecordCount());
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
