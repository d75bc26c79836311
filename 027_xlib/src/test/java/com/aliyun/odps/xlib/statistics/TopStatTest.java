package com.aliyun.odps.xlib.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import com.aliyun.odps.xlib.XLibTestBase;
import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;

/** The ranking list's steps over the toprank table. */
public class TopStatTest extends XLibTestBase {

    /** addRank first copies the rows with negated idx and chg_idx, so a descending rank sorts ascending. */
    @Test
    public void addRankCopiesTheRowsWithNegatedIndexes() throws Exception {
        table("toprank", new String[] {"object_id string", "idx double", "chg_idx double"},
                new Object[] {"o", 5.0, 0.25});
        try {
            TopStat.addRank("toprank", "toprank_rank", "toprank_desc");
        } catch (Exception e) {
            // the sort that follows needs the columns of a whole toprank table; only the copy is checked
        }
        OdpsTableInputStream in = new OdpsTableInputStream("toprank_desc");
        ArrayList r = in.getRecordTemplate();
        in.read(r);
        in.close();
        assertEquals("[-5.0, -0.25]", r.subList(3, 5).toString());
    }

    /** Parameters made with a top-k count keep their value columns and functions, and an empty order, for the job. */
    @Test
    public void topStatParametersWithACountAreSubmitted() throws Exception {
        table("sales", new String[] {"shop string", "amount double"}, new Object[] {"s", 2.0});
        OrderStat.calcTopStat("sales", null, new TopStatPara2[] {new TopStatPara2("amount > 1",
                new String[] {"shop"}, new String[] {"amount"}, new String[] {"sum"}, 10)}, "sales_top", 10);
        String params = last("mr_job").getParameters();
        assertTrue(params, params.contains("amount > 1\\u0001shop\\u0001amount\\u0001sum\\u0001\""));
    }

    /** Parameters made with group columns, a date and an id send an empty order field, as the other forms do. */
    @Test
    public void topStatParametersWithGroupsAndADateSendAnEmptyOrder() throws Exception {
        table("sales", new String[] {"shop string", "amount double"}, new Object[] {"s", 2.0});
        OrderStat.calcTopStat("sales", null, new TopStatPara2[] {new TopStatPara2("amount > 1",
                new String[] {"shop"}, new String[] {"amount"}, new String[] {"sum"}, new String[] {"shop"}, 10,
                "20200101", 1)}, "sales_top2", 10);
        String params = last("mr_job").getParameters();
        assertTrue(params, params.contains("amount > 1\\u0001shop\\u0001amount\\u0001sum\\u0001\""));
    }
}
