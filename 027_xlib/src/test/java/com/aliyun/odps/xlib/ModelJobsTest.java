/*
 * Exercises the library's statistics, outlier, logistic regression, naive Bayes and model-export
 * entry points against tables built in a local warehouse. Most jobs write results that the local
 * service never produces, so a test swallows the exception and instead inspects the XLib tasks
 * that were submitted. It compares the count of "mr_job" or "mpi_job" tasks before and after, and
 * checks the JSON parameters of the newest one. The one-time setup fills a shared sample table and
 * a logistic model table that several tests read. The last test compiles exported source rows into
 * a jar and runs a prediction through it.
 */
package com.aliyun.odps.xlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.aliyun.odps.task.XLibTask;
import com.aliyun.odps.xlib.classification.LogisticRegression;
import com.aliyun.odps.xlib.classification.NaiveBayes;
import com.aliyun.odps.xlib.classification.olprediction.Code2Jar;
import com.aliyun.odps.xlib.classification.olprediction.LRPredicitonExtend;
import com.aliyun.odps.xlib.classification.olprediction.LRPrediction;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.dataproc.AbnormalReplaceValue;
import com.aliyun.odps.xlib.dataproc.AbnormalValue;
import com.aliyun.odps.xlib.dataproc.ModelTools;
import com.aliyun.odps.xlib.statistics.Summary;

/** Summary, logistic regression and model export on the local service stand-in. */
public class ModelJobsTest extends XLibTestBase {

    /**
     * Model configuration stored in the model's conf partition: two features x and y, with target
     * "1" as the good value and "0" as the other, which predict later sends as goodValue and
     * badValue.
     */
    static final String LR_CONF = "{\"version\":\"1\",\"format\":\"table\",\"featuresSize\":2,"
            + "\"featuresList\":[\"x\",\"y\"],\"targetName\":\"label\",\"targetType\":\"bigint\","
            + "\"targetGoodValue\":\"1\",\"targetValuesSize\":2,\"targetValueList\":["
            + "{\"targetValue\":\"1\",\"targetIndex\":0,\"targetRate\":0.5},"
            + "{\"targetValue\":\"0\",\"targetIndex\":1,\"targetRate\":0.5}]}";

    @BeforeClass
    public static void tables() throws Exception {
        // Eight sample rows. For example, i = 4 gives x = 4.0, y = (4 % 3) * 1.5 = 1.5, tag "t4"
        // and label 0, because % binds before *.
        Object[][] rows = new Object[8][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[] {(double) i, i % 3 * 1.5, "t" + i, (long) (i % 2)};
        }
        table("samples", new String[] {"x double", "y double", "tag string", "label bigint"}, rows);
        String[] modelCols = {"name string", "weight double"};
        // Two calls on one table name: the first creates lr_model, and the second only adds the
        // data partition with the weights for x and y.
        partitionedTable("lr_model", modelCols, "part=conf", new Object[] {LR_CONF, 0.0});
        partitionedTable("lr_model", modelCols, "part=data", new Object[] {"x", 0.8}, new Object[] {"y", -0.4});
        // This meta marks lr_model as a logistic model in table format, which the predict test
        // relies on.
        XLibMeta.setXlibMeta("lr_model", "{\"format\":{\"type\":\"table\"},\"model\":{\"name\":\"logistic\"}}");
    }

    @Test
    public void summarySubmitsTheStatisticJobOverTheChosenColumns() throws Exception {
        int before = submitted("mr_job").size();
        try {
            // y and label sit at column indexes 1 and 3 of samples (x 0, y 1, tag 2, label 3),
            // hence the expected idxStat "1;3".
            Summary.calc("samples", null, new String[] {"y", "label"}, "srt_out", null);
        } catch (Exception e) {
            // the result table is written by the service's summary job, which the stand-in does not run
        }
        // Exactly one statistic job must have been submitted before the failure.
        assertEquals(before + 1, submitted("mr_job").size());
        String params = last("mr_job").getParameters();
        assertTrue(params, params.contains("\"idxStat\":\"1;3\""));
        assertTrue(params, params.contains("mr_stat"));
    }

    @Test
    public void summaryRefusesAnUnknownColumn() throws Exception {
        int before = submitted("mr_job").size();
        try {
            Summary.calc("samples", null, new String[] {"nosuch"}, "srt_out2", null);
            fail();
        } catch (Exception e) {
            // The count is unchanged because the column name is rejected before any job is
            // submitted.
            assertEquals(before, submitted("mr_job").size());
        }
    }

    /** One confidence level for several columns is applied to each of them. */
    @Test
    public void zScoreReplacementWithOneConfidenceLevelTakesSeveralColumns() throws Exception {
        int before = submitted("mr_job").size();
        AbnormalReplaceValue mean = new AbnormalReplaceValue(AbnormalReplaceValue.ReplaceType.MEAN);
        try {
            // The confidence level 0.95 is given once, with the same mean replacement for both
            // columns.
            AbnormalValue.modifyByZScore("samples", null, new String[] {"x", "y"}, "z_out", null, 0.95, mean, mean);
        } catch (Exception e) {
            // stops where the service's summary result would be read
        }
        assertEquals(before + 1, submitted("mr_job").size());
        assertTrue(last("mr_job").getParameters().contains("simple_summary"));
    }

    /** A model serialized from an unpartitioned table is restored from its data rows alone. */
    @Test
    public void deserializeOfAnUnpartitionedModelSortsOnlyItsDataRows() throws Exception {
        String[] cols = {"xlib_key string", "xlib_value string", "xlib_id bigint", "x double"};
        // Two conf rows and two data rows (xlib_id 1 and 0); only the data rows are meant to reach
        // the sort.
        partitionedTable("ser_model", cols, "xlib_part=conf", new Object[] {"meta", "", null, null},
                new Object[] {"part_column", "", null, null});
        partitionedTable("ser_model", cols, "xlib_part=data", new Object[] {"", "", 1L, 1.5}, new Object[] {"", "", 0L, 2.5});
        try {
            ModelTools.deserialize("ser_model", "deser_out");
        } catch (Exception e) {
            // the sorted rows are written by the service's sort job, which the stand-in does not run
        }
        String params = last("mpi_job").getParameters();
        // The escaped "row":2 in the nested JSON is the count of the two data rows, so the conf
        // rows are left out.
        assertTrue(params, params.contains("sort_rank_group") && params.contains("{\\\"row\\\":2,"));
    }

    @Test
    public void logisticRegressionTrainStartsWithTheLabelSummary() throws Exception {
        int before = submitted("mr_job").size();
        try {
            // Training starts with a summary of the label column, index 3, which is what the
            // assertion below checks.
            LogisticRegression.train("samples", null, new String[] {"x", "y"}, "label", "1", null, "lr_new",
                    null, null, null, null, null);
        } catch (Exception e) {
            // stops where the service's summary result would be read
        }
        assertEquals(before + 1, submitted("mr_job").size());
        assertTrue(last("mr_job").getParameters().contains("\"idxStat\":\"3\""));
    }

    @Test
    public void logisticRegressionPredictSubmitsModelAndFeatures() throws Exception {
        // True only because of the meta set in the class setup.
        assertTrue(LogisticRegression.isLogisticRegressionModel("lr_model"));
        int before = submitted("mr_job").size();
        LogisticRegression.predict("samples", null, null, "lr_model", "lr_out", null, true, null, null, null);
        assertEquals(before + 1, submitted("mr_job").size());
        String params = last("mr_job").getParameters();
        assertTrue(params, params.contains("lr_predict_exe"));
        // Good and bad values come from the target list in LR_CONF.
        assertTrue(params, params.contains("\"goodValue\":\"1\"") && params.contains("\"badValue\":\"0\""));
        assertTrue(params, params.contains("lr_model") && params.contains("lr_out"));
    }

    @Test
    public void logisticRegressionPredictRefusesATableWithoutModelMeta() throws Exception {
        int before = submitted("mr_job").size();
        try {
            // samples has no model meta, so it is passed as the model table to hit the refusal.
            LogisticRegression.predict("samples", null, null, "samples", "lr_out2", null, true, null, null, null);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not logistic model"));
        }
        // The refusal happens before any job is submitted.
        assertEquals(before, submitted("mr_job").size());
    }

    /** A naive Bayes model trained without category columns (five columns) is predicted as such. */
    @Test
    public void naiveBayesPredictTellsTheJobOfANumericOnlyModel() throws Exception {
        // Five columns and no category columns, which is the layout the job is told about as
        // NumericOnly.
        String[] cols = {"vallabel bigint", "plabel double", "namefeature string", "mean double", "variance double"};
        partitionedTable("nb_model", cols, "pt=conf",
                new Object[] {null, null, "{\"version\":\"v2.0\",\"featuresSize\":2,\"featuresList\":[\"x\",\"y\"]}", null, null});
        partitionedTable("nb_model", cols, "pt=000000", new Object[] {1L, 0.5, "x", 3.5, 5.25});
        XLibMeta.setXlibMeta("nb_model", "{\"format\":{\"type\":\"table\"},\"model\":{\"name\":\"nvbayes\"}}");
        // The call returns normally here, so the submitted job can be read straight away.
        NaiveBayes.predict("samples", null, "nb_model", "nb_out", null, null, null);
        String params = last("mr_job").getParameters();
        assertTrue(params, params.contains("xlabNaiveBayesPredict") && params.contains("\"NumericOnly\":true"));
    }

    @Test
    public void exportJobIsSubmittedForTheModelTable() throws Exception {
        int before = submitted("mr_job").size();
        LRPrediction.runExportJob("lr_model", "c", "lr_export", null);
        assertEquals(before + 1, submitted("mr_job").size());
        String params = last("mr_job").getParameters();
        assertTrue(params, params.contains("LRMapTask") && params.contains("lr_export"));
    }

    /** The exported rows hold the model's classes in chunks; the jar built from them predicts. */
    @Test
    public void exportedSourcesBecomeAJarThatPredicts() throws Exception {
        // Weights 0.8 and -0.4 match the lr_model data rows; the classifier reads the inputs in
        // the order x, y.
        String classifier = "public class LRClassifier {\n"
                + "  double[] w = {0.8, -0.4};\n"
                + "  public String getInput() { return \"<model><variables><field name='x'/><field name='y'/>"
                + "</variables></model>\"; }\n"
                + "  public String getOutput() { return \"<model/>\"; }\n"
                + "  public LRClassifierResult predict(double[] r) {\n"
                + "    double p = 1 / (1 + Math.exp(-(w[0] * r[0] + w[1] * r[1])));\n"
                + "    return new LRClassifierResult(p >= 0.5 ? \"1\" : \"0\", new double[] {p, 1 - p});\n"
                + "  }\n}\n";
        // The classifier source is split after 40 characters and chunk 1 is inserted before chunk
        // 0. The jar only compiles and predicts if the chunks are joined by their numeric suffix,
        // not by row order.
        table("lr_export_rows", new String[] {"key string", "value string"},
                new Object[] {"LRClassifier.java.xlib.1", classifier.substring(40)},
                new Object[] {"LRClassifier.java.xlib.0", classifier.substring(0, 40)},
                new Object[] {"LRClassifierResult.java", "public class LRClassifierResult {\n"
                        + "  String c; double[] p;\n"
                        + "  public LRClassifierResult(String c, double[] p) { this.c = c; this.p = p; }\n"
                        + "  public String getConclusion() { return c; }\n"
                        + "  public double[] getProbabilities() { return p; }\n}\n"},
                new Object[] {"ClassifierFactory.java", "public class ClassifierFactory {\n"
                        + "  public static Object create() { return new LRClassifier(); }\n}\n"});
        File jar = File.createTempFile("lrmodel", ".jar");
        Code2Jar.genJar("lr_export_rows", jar.getPath(), null, LRPredicitonExtend.CreateExtendCode(null, null, null));
        assertTrue(jar.isFile());
        // A null parent loader keeps the test classpath out, so every class used below must come
        // from the generated jar.
        try (URLClassLoader cl = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
            // ClassifierProxyFactory is not among the exported rows; it has to come from the
            // generated jar.
            Object proxy = cl.loadClass("ClassifierProxyFactory").getMethod("create").invoke(null);
            Map<String, Object> rec = new HashMap<String, Object>();
            rec.put("x", 2.0);
            rec.put("y", 1.0);
            Map<?, ?> out = (Map<?, ?>) proxy.getClass().getMethod("predict", Map.class).invoke(proxy, rec);
            assertEquals("1", out.get("conclusion"));
            // With x = 2 and y = 1 the score is 0.8*2 - 0.4*1 = 1.2, so p0 = 1/(1+e^-1.2) ≈ 0.768.
            // That is at least 0.5, hence conclusion "1".
            assertEquals(1 / (1 + Math.exp(-1.2)), (Double) out.get("p0"), 1e-9);
        }
    }
}
