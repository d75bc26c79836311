package com.aliyun.odps.xlib.tensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

import com.aliyun.odps.xlib.XLibTestBase;
import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;

/** A mode of a tensor model is taken out of its partition of the model table. */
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
}
