package com.aliyun.odps.xlib.tensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Warehouse;
import com.aliyun.odps.task.XLibTask;
import com.aliyun.odps.xlib.XLibTestBase;
import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Tensor models: a mode taken out of its partition of the model table; DinTucker's initial model. */
public class TensorUtilTest extends XLibTestBase {

    @Test
    public void modeTableHoldsKeysAndFactors() throws Exception {
        String[] cols = {"stringvalue string", "longvalue bigint", "doublevalue double", "datevalue datetime",
                "booleanvalue boolean", "u0 double", "u1 double"};
        partitionedTable("tensor_model", cols, "p=mode000000",
                new Object[] {"a", null, null, null, null, 0.1, 0.2});
        partitionedTable("tensor_model", cols, "p=mode000001",
                new Object[] {null, 7L, null, null, null, 0.3, 0.4});
        CommonPara cp = new CommonPara();
        cp.modColnames = new String[] {"user", "item"};
        cp.modColTypes = new String[] {"string", "bigint"};
        cp.coreRank = 2;
        TensorUtil.getMode("tensor_model", "item", cp, "item_mode");
        OdpsTableInputStream in = new OdpsTableInputStream("item_mode");
        ArrayList r = in.getRecordTemplate();
        assertTrue(in.read(r));
        assertEquals("[7, 0.3, 0.4]", r.toString());
        in.close();
        try {
            TensorUtil.getMode("tensor_model", "nosuch", cp, "x_mode");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("mode -1"));
        }
    }

    /** DinTucker's initial model holds the U factors of each mode and no data partition. */
    @Test
    public void dinTuckerInitUModelMakesAModelWithoutData() throws Exception {
        table("dt_in", new String[] {"a string", "b string", "v double"},
                new Object[] {"x", "y", 1.0}, new Object[] {"z", "y", 2.0});
        DinTucker.initUModel("dt_in", new String[] {"a", "b"}, "v", 2, 0.5, new long[] {2, 2}, "dt_model");
        assertEquals("[stringvalue, longvalue, doublevalue, datevalue, booleanvalue, u0, u1, mod0, mod1]",
                Arrays.toString(new OdpsTable("dt_model").getColNames()));
        assertTrue(XLibMeta.getXlibMeta("dt_model").contains("dintucker"));
    }

    /** A DinTucker model trained with a core rank per mode is predicted with each mode's own rank. */
    @Test
    public void dinTuckerPredictsWithTheCoreRankOfEachMode() throws Exception {
        table("dt_tr", new String[] {"a string", "b string", "v double"},
                new Object[] {"x", "p", 1.0}, new Object[] {"y", "q", 2.0}, new Object[] {"z", "r", 3.0});
        DinTucker.train("dt_tr", new String[] {"a", "b"}, "v", new KernelParam(), 2.0, 1.0,
                new long[] {3, 3}, new long[] {2, 3}, 0.5, 1, 1, 1, 0.01, "dt_ranks");
        // the service's table writer stores the parameter rows that training sends it
        String[] cols = new OdpsTable("dt_ranks").getColNames();
        for (XLibTask t : submitted("mr_job")) {
            JsonObject job = JsonParser.parseString(t.getParameters()).getAsJsonObject();
            if (!job.get("Name").getAsString().equals("write_table")) {
                continue;
            }
            JsonObject task = job.getAsJsonObject("Description").getAsJsonObject("Tasks").getAsJsonObject("MapTask")
                    .getAsJsonObject("Parameters");
            if (task.get("OutputTable").getAsString().contains("\"dt_ranks\"")) {
                Object[] row = new Object[cols.length];
                row[0] = new String(Base64.getDecoder().decode(task.get("DataStr").getAsString()), "UTF-8")
                        .split("\u0001")[0];
                Warehouse.appendRows(PROJECT, "dt_ranks", new PartitionSpec(task.get("Partition").getAsString()),
                        Collections.singletonList(row));
            }
        }
        table("dt_pr", new String[] {"a string", "b string"}, new Object[] {"x", "p"});
        DinTucker.predict("dt_ranks", "dt_pr", 1, 1, 10, new long[] {2, 2}, "dt_pr_out", null);
        assertEquals("2,3", JsonParser.parseString(last("mr_job").getParameters()).getAsJsonObject()
                .getAsJsonObject("Description").getAsJsonObject("Tasks").getAsJsonObject("MapTask")
                .getAsJsonObject("Parameters").get("coreRanks").getAsString());
    }

    /** A small GigaTensor model is predicted with at least the job's 2000 MB default memory. */
    @Test
    public void gigaTensorPredictKeepsItsDefaultMemory() throws Exception {
        partitionedTable("gt_model", new String[] {"stringvalue string", "longvalue bigint", "doublevalue double",
                "datevalue datetime", "booleanvalue boolean", "u0 double"}, "p=commonconf",
                new Object[] {"{\"modColnames\":[\"usr\",\"item\"],\"modColTypes\":[\"string\",\"string\"],"
                + "\"coreRank\":1,\"modRanks\":[2,3]}", null, null, null, null, null});
        XLibMeta.setXlibMeta("gt_model", "{\"format\":{\"type\":\"table\"},\"model\":{\"name\":\"gigatensor\"}}");
        table("gt_in", new String[] {"usr string", "item string"}, new Object[] {"u1", "i1"});
        GigaTensor.predict("gt_model", "gt_in", null, "gt_out", null);
        assertEquals(2000, JsonParser.parseString(last("mr_job").getParameters()).getAsJsonObject()
                .getAsJsonObject("Description").getAsJsonObject("Tasks").getAsJsonObject("MapTask")
                .getAsJsonObject("Resource").get("Memory").getAsInt());
    }
}
