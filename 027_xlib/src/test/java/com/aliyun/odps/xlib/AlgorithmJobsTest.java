package com.aliyun.odps.xlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.Base64;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.Task;
import com.aliyun.odps.Warehouse;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.task.SQLTask;
import com.aliyun.odps.task.XLibTask;
import com.aliyun.odps.xlib.classification.evaluation.ConfusionMatrix;
import com.aliyun.odps.xlib.cluster.KMeans;
import com.aliyun.odps.xlib.common.expression.LogicFunc;
import com.aliyun.odps.xlib.common.expression.LogicFuncLiteral;
import com.aliyun.odps.xlib.common.expression.LogicFuncUtil;
import com.aliyun.odps.xlib.common.listener.EmptyJobEventListener;
import com.aliyun.odps.xlib.common.listener.JobEvent;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.dataproc.Pivot;
import com.aliyun.odps.xlib.dataproc.Transformation;
import com.aliyun.odps.xlib.graphlab.Clustering;
import com.aliyun.odps.xlib.nlp.AliParser;
import com.aliyun.odps.xlib.nlp.Word2Vec;
import com.aliyun.odps.xlib.nlp.WordCount;
import com.aliyun.odps.xlib.recommendation.collaborativefilting.AlsCf;
import com.aliyun.odps.xlib.recommendation.collaborativefilting.SvdCf;
import com.aliyun.odps.xlib.recommendation.collaborativefilting.SvdCfModel;
import com.aliyun.odps.xlib.session.OdpsSession;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.timeseries.HoltWinter;
import com.aliyun.odps.xlib.statistics.CrossTabulationSRT;
import com.aliyun.odps.xlib.statistics.OdpsTableSort;
import com.aliyun.odps.xlib.statistics.OrderStat;
import com.aliyun.odps.xlib.statistics.TopStatPara;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

    /** The next session's init drops the temp table an earlier session left behind. */
    @Test
    public void nextSessionDropsTheTempTablesOfAnEarlierOne() throws Exception {
        NextSession.joinCleaner();
        String temp = XLibSession.getTempTableName();
        table(temp, new String[] {"x double"});
        Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-D" + Warehouse.PROPERTY + "=" + System.getProperty(Warehouse.PROPERTY),
                "-cp", System.getProperty("java.class.path"), NextSession.class.getName())
                .redirectErrorStream(true).start();
        String log = new String(next.getInputStream().readAllBytes());
        assertEquals(log, 0, next.waitFor());
        assertFalse(OdpsTable.exists(temp));
    }

    /** A later run of a session on the same project and working folder. */
    public static class NextSession {
        public static void main(String[] args) throws Exception {
            OdpsSession.init("http://127.0.0.1:1/api", "id", "key", PROJECT);
            joinCleaner();
            System.exit(0);
        }

        static void joinCleaner() throws InterruptedException {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("cleanHistoryThread")) {
                    t.join();
                }
            }
        }
    }

    /** ALS recommendation scores each user against each item: the index grid of 2 users by 3 items. */
    @Test
    public void alsRecommendPairsEveryUserWithEveryItem() throws Exception {
        String[] cols = {"stringvalue string", "longvalue bigint", "doublevalue double", "datevalue datetime",
                "booleanvalue boolean", "u0 double"};
        partitionedTable("als_model", cols, "p=commonconf", new Object[] {"{\"modColnames\":[\"user\",\"item\"],"
                + "\"modColTypes\":[\"string\",\"bigint\"],\"coreRank\":1,\"modRanks\":[2,3]}", null, null, null, null, null});
        XLibMeta.setXlibMeta("als_model", "{\"format\":{\"type\":\"table\"},\"model\":{\"name\":\"gigatensor\"}}");
        table("als_users", new String[] {"user string"}, new Object[] {"u1"}, new Object[] {"u2"});
        try {
            AlsCf.recommend(AlsCf.loadModel("als_model"), "als_users", "user", 2, "als_out");
        } catch (Exception e) {
            // the grid's rows are written by the service's generator job, which the stand-in does not run
        }
        JsonObject grid = lastMapTask("table_random_generator");
        String[] ids = grid.get("colsConfig").getAsString().split("#");
        Set<String> pairs = new TreeSet<String>();
        for (int row = 0; row < grid.get("row").getAsInt(); row++) {
            LogicFuncLiteral[] symbols = {new LogicFuncLiteral(0.0), new LogicFuncLiteral(0.0),
                    new LogicFuncLiteral((double) row), new LogicFuncLiteral(0.0)};
            pairs.add(Math.round(idOf(ids[0], symbols)) + "," + Math.round(idOf(ids[1], symbols)));
        }
        assertEquals("[0,0, 0,1, 0,2, 1,0, 1,1, 1,2]", pairs.toString());
    }

    /** SVD CF predict reads the item factors under the key column of the items' own type. */
    @Test
    public void svdCfPredictReadsTheItemsUnderTheirType() throws Exception {
        String[] cols = {"stringvalue string", "longvalue bigint", "col0 double"};
        partitionedTable("svd_model", cols, "p=mode000000", new Object[] {"u1", null, 0.5});
        partitionedTable("svd_model", cols, "p=mode000001", new Object[] {null, 7L, 0.2});
        table("svd_pred", new String[] {"usr string", "item bigint"}, new Object[] {"u1", 7L});
        SvdCfModel model = new SvdCfModel();
        model.k = 1;
        model.tableName = "svd_model";
        model.colNames = new String[] {"usr", "item", "rating"};
        model.colTypes = new String[] {"string", "bigint", "double"};
        int before = submitted("mr_job").size();
        SvdCf.predict(model, "svd_pred", null, "svd_out", null);
        String readV = submitted("mr_job").get(before + 1).getParameters();
        assertTrue(readV, readV.contains("\\\"selectedColsIndex\\\":[1]"));
    }

    private static double idOf(String colConfig, LogicFuncLiteral[] symbols) throws Exception {
        LogicFunc f = XLibConstant.GSON.fromJson(colConfig.split("\u0001")[3], LogicFunc.class);
        return LogicFuncUtil.evaluate(f, symbols).doubleValue();
    }

    /** Ranking some partitions reads the id and group columns from the same partitions. */
    @Test
    public void sortRankReadsIdsAndGroupsFromTheChosenPartitions() throws Exception {
        String[] cols = {"id string", "grp string", "score double"};
        partitionedTable("ranked", cols, "ds=1", new Object[] {"a", "g", 1.0}, new Object[] {"b", "g", 2.0});
        partitionedTable("ranked", cols, "ds=2", new Object[] {"c", "g", 3.0});
        try {
            OdpsTableSort.sort_rank("ranked", new String[] {"ds=1"}, new String[] {"id"}, new String[] {"grp"},
                    new String[] {"score"}, 10, null, null, "ranked_rk", "ranked_q");
        } catch (Exception e) {
            // the rank tables are written by the service's sort job, which the stand-in does not run
        }
        String params = JsonParser.parseString(last("mpi_job").getParameters()).getAsJsonObject()
                .getAsJsonObject("Description").getAsJsonObject("Tasks").getAsJsonObject("MapTask")
                .getAsJsonObject("Parameters").get("parameters").getAsString();
        for (String input : params.split(" ")) {
            if (input.contains("\"tableName\":\"ranked\"")) {
                assertEquals(input, 2, JsonParser.parseString(input).getAsJsonObject().get("row").getAsInt());
            }
        }
    }

    /** Cross tabulation of a service table summarises the table's columns in every cell. */
    @Test
    public void crossTabulationOfATableSummarisesItsColumns() throws Exception {
        CrossTabulationSRT.calc(new XTable("points"), new String[] {"x<4", "x>=4"}, new String[] {"tag='a'"});
        assertEquals("0;1;2", lastMapTask("cross_stat").get("IdxStat").getAsString());
    }

    /** Comparing with a refer table indexes the refer conditions by the refer table's columns. */
    @Test
    public void topStatCompareIndexesTheReferTableByItsOwnColumns() throws Exception {
        table("shops", new String[] {"shop string", "region string", "amount double"}, new Object[] {"s1", "r1", 5.0});
        table("shops_ref", new String[] {"shop string", "amount double"}, new Object[] {"s1", 4.0});
        TopStatPara main = new TopStatPara();
        main.SetParameters("1", new String[] {"shop"}, new String[] {"region"}, "amount", "sum", 10, 0);
        TopStatPara refer = new TopStatPara();
        refer.SetParameters("1", new String[] {"shop"}, new String[0], "amount", "sum", 10, 0);
        try {
            OrderStat.calcTopStatCompare("shops", null, main, "shops_ref", null, refer, "", 10);
        } catch (Exception e) {
            // the ranking is computed by the service's job, which the stand-in does not run
        }
        String referCondition = lastMapTask("ranking_list_compare").get("conditionConfig").getAsString().split("#")[0];
        assertEquals("1", referCondition.split("\u0001")[3]);
    }

    /** Ranking against a compare table reads the compare table's partition that is asked for. */
    @Test
    public void topStatAgainstACompareTableReadsTheChosenComparePartition() throws Exception {
        table("shops", new String[] {"shop string", "region string", "amount double"}, new Object[] {"s1", "r1", 5.0});
        table("shops_b", new String[] {"shop string", "city string"}, new Object[] {"s1", "c1"});
        String[] cmpCols = {"object_id string", "idx double"};
        partitionedTable("shops_cmp", cmpCols, "ds=1", new Object[] {"s1", 1.0});
        partitionedTable("shops_cmp", cmpCols, "ds=2", new Object[] {"s1", 2.0}, new Object[] {"s2", 3.0});
        TopStatPara main = new TopStatPara();
        main.SetParameters("1", new String[] {"shop"}, new String[] {"region"}, "amount", "sum", 10, 0);
        try {
            OrderStat.calcTopStat2("shops", "shops_b", new String[] {"shop"}, new String[] {"shop"}, null,
                    new TopStatPara[] {main}, "", 10, "", "shops_cmp", "ds=2");
        } catch (Exception e) {
            // the ranking is computed by the service's job, which the stand-in does not run
        }
        String compare = JsonParser.parseString(last("mr_job").getParameters()).getAsJsonObject()
                .getAsJsonObject("Description").getAsJsonObject("Tasks").getAsJsonObject("ReduceTask1")
                .getAsJsonObject("Parameters").get("InputTableJsonStrCompare").getAsString();
        assertEquals(compare, 2, JsonParser.parseString(compare).getAsJsonObject().get("row").getAsInt());
    }

    /** Pivoting some partitions without given values looks for its columns in those partitions alone. */
    @Test
    public void pivotLooksForItsColumnsInTheChosenPartitions() throws Exception {
        String[] cols = {"id string", "k string", "v double"};
        partitionedTable("pv_in", cols, "ds=1", new Object[] {"a", "x", 1.0}, new Object[] {"a", "y", 2.0});
        partitionedTable("pv_in", cols, "ds=2", new Object[] {"a", "z", 3.0});
        try {
            Pivot.calc("pv_in", new String[] {"id"}, "k", "v", "pv_out", null, null, new String[] {"ds=1"}, null);
        } catch (Exception e) {
            // the stand-in's SQL engine reads the alias "value" of the distinct query as a keyword
        }
        String query = null;
        Iterator<Instance> it = OdpsSession.getOdps().instances().iterator(PROJECT);
        while (it.hasNext()) {
            for (Task t : it.next().getTasks()) {
                if (t instanceof SQLTask && ((SQLTask) t).getQuery().contains("from pv_in")) {
                    query = ((SQLTask) t).getQuery();
                }
            }
        }
        assertTrue(query, query.endsWith(" from pv_in WHERE ds='1';"));
    }

    /** Map task parameters of the last map-reduce job of the given name. */
    private static JsonObject lastMapTask(String name) {
        String params = null;
        for (XLibTask t : submitted("mr_job")) {
            if (t.getParameters().startsWith("{\"Name\":\"" + name + "\"")) {
                params = t.getParameters();
            }
        }
        assertTrue("no " + name + " submitted", params != null);
        return JsonParser.parseString(params).getAsJsonObject().getAsJsonObject("Description")
                .getAsJsonObject("Tasks").getAsJsonObject("MapTask").getAsJsonObject("Parameters");
    }

    /** Word2Vec trained on some partitions counts its vocabulary over those partitions alone. */
    @Test
    public void word2vecCountsTheVocabularyOfTheChosenPartitions() throws Exception {
        partitionedTable("w2v_in", new String[] {"w string"}, "ds=1", new Object[] {"a"}, new Object[] {"b"});
        partitionedTable("w2v_in", new String[] {"w string"}, "ds=2", new Object[] {"c"});
        try {
            Word2Vec.train("w2v_in", new String[] {"ds=1"}, "w", null, null, 100, 0, 5, 0, 0, 5, 0.001, 0.025,
                    null, null, "w2v_out", null, null, null, 0, 1, 1, 1, 0, 0, 0);
        } catch (Exception e) {
            // the vocabulary is written by the service's word count job, which the stand-in does not run
        }
        String input = lastMapTask("nlp_word_count_mr").get("InputTableJson").getAsString();
        assertEquals(2, JsonParser.parseString(input).getAsJsonObject().get("row").getAsInt());
    }

    /** A word count given a listener reports the job's progress to it. */
    @Test
    public void wordCountReportsToItsListener() throws Exception {
        final int[] updates = {0};
        WordCount.calc("points", null, "tag", null, "wc_out", null, new EmptyJobEventListener() {
            @Override
            public void updateSyncJob(JobEvent sle) {
                updates[0]++;
            }
        });
        assertTrue(updates[0] > 0);
    }

    /** A string fill with an apostrophe reaches the fill job as written. */
    @Test
    public void fillMissingValuesTakesAnApostropheInTheFill() throws Exception {
        Transformation.fillMissingValues("points", null, new String[][] {{"tag", "null", "n/a 'x'"}}, "fill_out", null);
        String exprs = JsonParser.parseString(last("mr_job").getParameters()).getAsJsonObject()
                .getAsJsonObject("Description").getAsJsonObject("Tasks").getAsJsonObject("MapTask")
                .getAsJsonObject("Parameters").get("outColsExpression").getAsString();
        String tagExpr = JsonParser.parseString(new String(Base64.getDecoder().decode(exprs), "UTF-8"))
                .getAsJsonArray().get(2).getAsString();
        assertTrue(tagExpr, JsonParser.parseString(tagExpr).toString().contains("\"strLiteral\":\"n/a 'x'\""));
    }

    /** A partition's record count leaves out the partitions whose value only begins like its own. */
    @Test
    public void partitionRecordCountLeavesOutPartitionsSharingItsPrefix() throws Exception {
        partitionedTable("pc_in", new String[] {"x double"}, "ds=1", new Object[] {1.0}, new Object[] {2.0});
        partitionedTable("pc_in", new String[] {"x double"}, "ds=10", new Object[] {3.0});
        OdpsTable t = new OdpsTable("pc_in");
        assertEquals(2L, t.getPartitionRecordCount("ds=1"));
        assertEquals(2L, t.getPartitionRecordCount("ds=1", null));
    }

    /** AliParser's job reads the append columns after the segmented ones, where their ids point. */
    @Test
    public void aliParserGivesItsJobTheAppendColumns() throws Exception {
        table("ap_in", new String[] {"id bigint", "txt string"}, new Object[] {1L, "a b"});
        AliParser.parser("ap_in", null, new String[] {"txt"}, "ap_out", null, new String[] {"id"}, null, "default");
        String input = lastMapTask("aliparser_predict_mr").get("InputTable").getAsString();
        assertEquals("[1,0]", JsonParser.parseString(input).getAsJsonObject().get("selectedColsIndex").toString());
    }

    /** Holt-Winters trained on some partitions reads those partitions alone. */
    @Test
    public void holtWinterTrainsOnTheChosenPartitions() throws Exception {
        String[] cols = {"g string", "t bigint", "v double"};
        partitionedTable("hw_in", cols, "ds=1", new Object[] {"a", 1L, 1.0}, new Object[] {"a", 2L, 2.0});
        partitionedTable("hw_in", cols, "ds=2", new Object[] {"a", 3L, 3.0});
        HoltWinter.train("hw_in", new String[] {"ds=1"}, "g", "t", "v", 2, 0.5, null, null, null, null, null, null,
                "hw_model");
        String input = lastMapTask("holtwinter_train").get("InputTable").getAsString();
        assertEquals(2, JsonParser.parseString(input).getAsJsonObject().get("row").getAsInt());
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

    /** On 20 rows the SVD of spectral clustering asks for at most 20 singular vectors. */
    @Test
    public void spectralClusteringOfASmallTableKeepsTheRankWithinTheRows() throws Exception {
        Object[][] rows = new Object[20][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[] {(double) i, (double) (i % 4)};
        }
        table("sc_in", new String[] {"x double", "y double"}, rows);
        Clustering.spectral_clustring("sc_in", "sc", 5, null, null, 1, 1000);
        String svd = null;
        for (XLibTask t : submitted("mpi_job")) {
            if (t.getParameters().startsWith("{\"Name\":\"mpi_svd\"")) {
                svd = t.getParameters();
            }
        }
        assertTrue(svd, svd.contains("--nv^20^"));
    }

    @Test
    public void alsCfTrainIndexesTheTriplesAndSubmitsTheTensorJob() throws Exception {
        table("ratings", new String[] {"usr string", "item string", "rating double"},
                new Object[] {"u1", "i1", 5.0}, new Object[] {"u1", "i2", 3.0}, new Object[] {"u2", "i1", 4.0});
        int before = submitted("mpi_job").size();
        try {
            AlsCf.train("ratings", null, new String[] {"usr", "item", "rating"}, 2, 5, 0.01, "als_trained");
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
