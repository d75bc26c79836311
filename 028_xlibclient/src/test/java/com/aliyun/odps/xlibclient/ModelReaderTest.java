/*
 * Exercises the client's model readers against small tables written into a local warehouse
 * directory. tables runs once before all tests. It points the Warehouse at a new temporary
 * directory, makes an Odps client with a fixed project and a local endpoint, and creates every
 * fixture table. The tests then only read those tables, checking values derived from their rows
 * and the confusion matrix's errors on an unknown class or a wrong column order.
 */
package com.aliyun.odps.xlibclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.Warehouse;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.xlibclient.exception.ModelBadDataSchemaException;
import com.aliyun.odps.xlibclient.model.ConfusionMatrix;
import com.aliyun.odps.xlibclient.model.KMeansModel;
import com.aliyun.odps.xlibclient.model.ProbEvaluationModel;

/** The result readers on tables of the local service stand-in. */
public class ModelReaderTest {

    static final String PROJECT = "xlibclient";
    static Odps odps;

    /**
     * Each column spec is "name type", split on one space, with the type upper-cased into an
     * OdpsType constant, so "cluster_index bigint" becomes BIGINT. Rows go into the table's
     * unpartitioned data through an empty PartitionSpec.
     */
    static void table(String name, String[] cols, Object[]... rows) throws Exception {
        TableSchema schema = new TableSchema();
        for (String c : cols) {
            String[] nt = c.split(" ");
            schema.addColumn(new Column(nt[0], OdpsType.valueOf(nt[1].toUpperCase())));
        }
        odps.tables().create(PROJECT, name, schema);
        List<Object[]> list = new ArrayList<Object[]>(Arrays.asList(rows));
        Warehouse.appendRows(PROJECT, name, new PartitionSpec(), list);
    }

    @BeforeClass
    public static void tables() throws Exception {
        // Set before any table is made, so every table below is written under a fresh directory
        // for this run.
        System.setProperty(Warehouse.PROPERTY, Files.createTempDirectory("xlibclient-wh").toString());
        odps = new Odps(new AliyunAccount("id", "key"));
        odps.setDefaultProject(PROJECT);
        odps.setEndpoint("http://127.0.0.1:1/api");
        table("km_idx", new String[] {"x double", "y double", "cluster_index bigint"},
                new Object[] {0.0, 0.0, 0L}, new Object[] {10.0, 10.0, 1L}, new Object[] {1.0, 0.0, 0L});
        table("km_center", new String[] {"x double", "y double"}, new Object[] {0.5, 0.0}, new Object[] {10.0, 10.0});
        table("km_count", new String[] {"cluster_count bigint"}, new Object[] {2L}, new Object[] {1L});
        // The first row carries only the label mapping; each later row is an actual label with its
        // counts per predicted class. For a, 8 are right and 2 are taken as b, while b has 1 taken
        // as a. That gives recall 8/10 = 0.8 and precision 8/(8+1).
        table("cm", new String[] {"mapping string", "label string", "a bigint", "b bigint"},
                new Object[] {"{\"a\":\"a\",\"b\":\"b\"}", null, null, null},
                new Object[] {null, "a", 8L, 2L}, new Object[] {null, "b", 1L, 9L});
        // mapping comes after label here, and the expected error names the mapping column.
        table("cm_bad", new String[] {"label string", "mapping string"}, new Object[] {"a", "b"});
    }

    @Test
    public void kmeansModelReadsCentersAndCounts() throws Exception {
        KMeansModel m = new KMeansModel("in", "km_idx", "km_center", "km_count", odps);
        m.load();
        // Counts follow km_count's row order, and the center column names are km_center's columns.
        assertEquals(Arrays.asList(2L, 1L), m.getClusterSampleCount());
        assertEquals(Arrays.asList("x", "y"), m.getClusterCenterColNames());
        assertEquals(0.5, (Double) m.getClusterCenter().get(0).get(0), 0);
        assertEquals(10.0, (Double) m.getClusterCenter().get(1).get(1), 0);
    }

    @Test
    public void confusionMatrixReadsCountsPerClass() throws Exception {
        ConfusionMatrix cm = new ConfusionMatrix("cm", odps);
        assertEquals(8L, cm.truePositives("a"));
        assertEquals(0.8, cm.recall("a"), 1e-12);
        assertEquals(8.0 / 9, cm.precision("a"), 1e-12);
        assertEquals(1L, cm.falsePositives("a"));
        assertEquals(2L, cm.falseNegatives("a"));
        try {
            // c is not a class in the mapping, so the lookup throws instead of returning a count.
            cm.truePositives("c");
            fail();
        } catch (ModelBadDataSchemaException e) {
            assertTrue(e.getMessage().contains("c"));
        }
    }

    /** Thresholds 0.9 and 0.5 over 5 positives and 5 negatives: at 0.9, 2 true and 0 false positives. */
    @Test
    public void probEvaluationGivesTheRatesAtAThreshold() throws Exception {
        table("eva", new String[] {"coldata string"}, new Object[] {""}, new Object[] {""}, new Object[] {""},
                new Object[] {"2\n0.9\n0.5\n2\n5\n0\n3\n5\n2\n3\n0\n"}, new Object[] {"good"},
                new Object[] {"bad"});
        ProbEvaluationModel m = new ProbEvaluationModel("eva", odps);
        m.load();
        // At 0.9, 2 of the 5 positives are caught and 0 of the 5 negatives are flagged. So the
        // false negative rate is 3/5 = 0.6 and the false positive rate is 0/5 = 0.
        ProbEvaluationModel.ConfusionMatrixModel cm = m.getConfusionMatrixModel(0.9);
        assertEquals(0.0, cm.falsePositiveRate(0), 0);
        assertEquals(0.6, cm.falseNegativeRate(0), 1e-12);
    }

    @Test
    public void confusionMatrixRejectsAWrongSchema() throws Exception {
        try {
            new ConfusionMatrix("cm_bad", odps).truePositives("a");
            fail();
        } catch (ModelBadDataSchemaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("mapping"));
        }
    }
}
