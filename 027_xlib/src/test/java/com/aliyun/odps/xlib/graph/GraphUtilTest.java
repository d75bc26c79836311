/*
 * Checks two graph helpers against tables built in the test warehouse. GraphUtil turns a label
 * table keyed by node name into one keyed by node index, and back again, through a node_map table.
 * An XDirectedGraph given an empty weight column submits an MPI job whose parameters name the
 * rc_to_sp method. The rows helper reads a whole table and sorts its rows, so the assertions do
 * not depend on output order.
 */
package com.aliyun.odps.xlib.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.aliyun.odps.xlib.XLibTestBase;
import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;

/** Node names and indexes are swapped through the node mapping table, as community detection does. */
public class GraphUtilTest extends XLibTestBase {

    /**
     * Each record is read into the same template list r and turned into text at once, so later
     * reads cannot change strings already added to out.
     */
    private static List<String> rows(String table) throws Exception {
        OdpsTableInputStream in = new OdpsTableInputStream(table);
        ArrayList r = in.getRecordTemplate();
        List<String> out = new ArrayList<String>();
        while (in.read(r)) {
            out.add(r.toString());
        }
        in.close();
        out.sort(null);
        return out;
    }

    @Test
    public void labelsGoToIndexesAndBack() throws Exception {
        table("node_map", new String[] {"node_name string", "node_index bigint"},
                new Object[] {"x", 0L}, new Object[] {"y", 1L});
        table("node_labels", new String[] {"node string", "lbl double"},
                new Object[] {"x", 1.5}, new Object[] {"y", 2.5}, new Object[] {"z", 9.0});
        // z has no row in node_map, so only the x and y rows reach idx_labels.
        GraphUtil.convertNode2Idx("node_map", "node_labels", "idx_labels", "node", new String[] {"lbl"});
        assertEquals("[[0, 1.5], [1, 2.5]]", rows("idx_labels").toString());
        GraphUtil.convertIdx2Node("node_map", "idx_labels", "named_labels", "node", new String[] {"lbl"});
        assertEquals("[[x, 1.5], [y, 2.5]]", rows("named_labels").toString());
    }

    /** An empty weight column name makes the graph unweighted: its matrix is built from the edges alone. */
    @Test
    public void directedGraphWithAnEmptyWeightNameBuildsAPatternMatrix() throws Exception {
        partitionedTable("edges", new String[] {"src string", "dst string", "w double"}, "ds=1",
                new Object[] {"a", "b", 1.0}, new Object[] {"b", "c", 2.0});
        new XDirectedGraph("edges", "src", "dst", "", new String[] {"ds=1"}).getNodesCount();
        assertTrue(last("mpi_job").getParameters().contains("\"method\":\"rc_to_sp\""));
    }
}
