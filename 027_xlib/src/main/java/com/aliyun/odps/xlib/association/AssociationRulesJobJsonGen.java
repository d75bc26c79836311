/*
 * Builds JSON job descriptions for the MapReduce steps of association-rule and sequence mining,
 * all run from one executable package. Each builder puts table descriptions and thresholds into a
 * parameter map and picks map and reduce instance counts from the input size. It reports the total
 * to the optional listener and returns the string made by the matching MRJsonBuilder method.
 * Itemset builders size by the matrix's non-zero count through getInstanceCount. Rule builders
 * size by the itemset table's row count through getInstanceCount4RR. The transform builder uses a
 * partition count supplied by the caller. No builder submits a job itself.
 */
package com.aliyun.odps.xlib.association;

import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.OdpsTablePartition;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.matrix.OdpsMatrix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssociationRulesJobJsonGen {

    static final String executableUri = "package://odps_xlib_mrd_a/mr_ar";
    /**
     * Minimum gap passed as mmingap to every GSP and PrefixSpan job; the maximum gap comes from
     * the caller.
     */
    static final long minCap = 0L;

    /**
     * First-level pass: the previous-level table parameter is an empty string because no earlier
     * itemsets exist yet.
     */
    public static String Get1FreTableJobJson(OdpsMatrix inputTable, OdpsOutputData outTable, String outputPartition,
                                          long minSupportCount, JobEventListener jel) throws Exception {

        String jobName = "apriori_1_frequentItemset";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("inputtablejson", inputTable.getJsonDesc());
        map.put("outputtablejson", outTable.toJson());
        map.put("outputpartition", outputPartition);
        map.put("minsupportcount", minSupportCount);
        map.put("lastfrequentitemsettablejson", "");

        int mapInsCount = getInstanceCount(inputTable.getNonZero());
        // Reducers are one twentieth of mappers, at least one: 100 mappers give 5 reducers, 10
        // mappers give 1.
        int reduceInsCount = Math.max(mapInsCount / 20, 1);

        // When a listener is given, it learns the total of both instance counts before the job
        // JSON is built.
        if (jel != null) jel.setInstanceNum(mapInsCount + reduceInsCount);

        MRJson jsonMR = MRJsonBuilder.get1FrequentItemsetMRJobJson(jobName, mapInsCount, reduceInsCount, executableUri, map);
        return jsonMR.jsonStr;
    }

    /**
     * Later-level pass, which also reads the itemsets found at the previous level from lastTable.
     */
    public static String GetFFreTableJobJson(OdpsMatrix inputTable, OdpsInputData lastTable, OdpsOutputData outTable, String outputPartition,
                                        long minSupportCount, JobEventListener jel) throws Exception {

        String jobName = "apriori_k_frequentItemset";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("inputtablejson", inputTable.getJsonDesc());
        map.put("outputtablejson", outTable.toJson());
        map.put("lastfrequentitemsettablejson", lastTable.toJson());
        map.put("outputpartition", outputPartition);
        map.put("minsupportcount", minSupportCount);

        int mapInsCount = getInstanceCount(inputTable.getNonZero());
        int reduceInsCount = Math.max(mapInsCount / 20, 1);

        if (jel != null) jel.setInstanceNum(mapInsCount + reduceInsCount);

        MRJson jsonMR = MRJsonBuilder.getKFrequentItemsetMRJobJson(jobName, mapInsCount, reduceInsCount, executableUri, map);
        return jsonMR.jsonStr;
    }

    public static String GetRelationRulesJobJson(OdpsInputData fiTable, OdpsInputData mapTable, long globaltransactioncount, OdpsOutputData outTable,
                                          double minConfidence, JobEventListener jel) throws Exception {
        String jobName = "relation_rules_gen";

        //除去换序后的一级频繁项集
        OdpsTable otable = new OdpsTable(fiTable.getTableName());
        // Collects the itemset table's partitions and drops the one whose path is
        // frequentitemset=1. The map-side input then lists only the remaining partitions, while
        // the whole table is still passed as inputtablejson.
        List<OdpsTablePartition> parts = otable.listPartitionsInfo();
        for (int i = 0; i < parts.size(); i++) {
            if ("frequentitemset=1".equals(parts.get(i).getPartitionPath())) parts.remove(i);
        }

        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("inputtablejson4map", new OdpsInputData(fiTable.getTableName(), OdpsTablePartition.toString(parts)).toJson());
        paraMap.put("inputtablejson", fiTable.toJson());
        // Without an item map table, the job gets an empty string for that parameter instead of a
        // JSON description.
        if (mapTable == null) paraMap.put("inputitemmaptablejson", "");
        else paraMap.put("inputitemmaptablejson", mapTable.toJson());
        paraMap.put("globaltransactioncount", globaltransactioncount);
        paraMap.put("outputtablejson", outTable.toJson());
        // Confidence is passed as text, while the transaction count goes in as a long.
        paraMap.put("minconfidence", String.valueOf(minConfidence));

        // Rule jobs have map instances only, sized by the itemset table's row count.
        int mapInsCount = getInstanceCount4RR(fiTable.getRowSize());
        if (jel != null) jel.setInstanceNum(mapInsCount);
        MRJson jsonMR = MRJsonBuilder.getRelationRulesMRJobJson(jobName, mapInsCount, executableUri, paraMap);
        return jsonMR.jsonStr;
    }

    /**
     * GSP first pass: like the Apriori first pass, but it also reads the sequence table and passes
     * both gap limits, with an empty previous-level table.
     */
    public static String GetGSP1FreTableJobJson(OdpsMatrix inputTable, OdpsInputData seqTable, OdpsOutputData outTable, String outputPartition,
                                             long minSupportCount, long maxCap, JobEventListener jel) throws Exception {

        String jobName = "gsp_1_frequentItemset";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("inputtablejson", inputTable.getJsonDesc());
        map.put("mseqtablejson", seqTable.toJson());
        map.put("outputtablejson", outTable.toJson());
        map.put("outputpartition", outputPartition);
        map.put("minsupportcount", minSupportCount);
        map.put("lastfrequentitemsettablejson", "");
        map.put("mmingap", String.valueOf(minCap));
        map.put("mmaxgap", String.valueOf(maxCap));

        int mapInsCount = getInstanceCount(inputTable.getNonZero());
        int reduceInsCount = Math.max(mapInsCount / 20, 1);

        if (jel != null) jel.setInstanceNum(mapInsCount + reduceInsCount);
        MRJson jsonMR = MRJsonBuilder.getGSP1FrequentItemsetMRJobJson(jobName, mapInsCount, reduceInsCount, executableUri, map);
        return jsonMR.jsonStr;
    }

    /**
     * GSP later pass: reads both the previous-level and the first-level itemsets, and also passes
     * limits on relations and on items per association.
     */
    public static String GetGSPFFreTableJobJson(OdpsMatrix inputTable, OdpsInputData seqTable, OdpsInputData lastTable, OdpsInputData last1Table, OdpsOutputData outTable, String outputPartition,
                                             int maxRelation, int maxItemInAssociation, long minSupportCount, long maxCap, JobEventListener jel) throws Exception {
        String jobName = "gsp_k_frequentItemset";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("inputtablejson", inputTable.getJsonDesc());
        map.put("mseqtablejson", seqTable.toJson());
        map.put("outputtablejson", outTable.toJson());
        map.put("lastfrequentitemsettablejson", lastTable.toJson());
        map.put("frequent1itemsettablejson", last1Table.toJson());
        map.put("outputpartition", outputPartition);
        map.put("minsupportcount", minSupportCount);
        map.put("mmaxrelation", String.valueOf(maxRelation));
        map.put("mmaxiteminassociation", String.valueOf(maxItemInAssociation));
        map.put("mmingap", String.valueOf(minCap));
        map.put("mmaxgap", String.valueOf(maxCap));

        int mapInsCount = getInstanceCount(inputTable.getNonZero());
        int reduceInsCount = Math.max(mapInsCount / 20, 1);

        if (jel != null) jel.setInstanceNum(mapInsCount + reduceInsCount);

        MRJson jsonMR = MRJsonBuilder.getGSPKFrequentItemsetMRJobJson(jobName, mapInsCount, reduceInsCount, executableUri, map);
        return jsonMR.jsonStr;
    }

    /**
     * Same partition filtering and parameters as GetRelationRulesJobJson, sent through the GSP
     * rule builder.
     */
    public static String GetGSPRelationRulesJobJson(OdpsInputData inputTable, OdpsInputData mapTable, long globaltransactioncount, OdpsOutputData outTable, double minConfidence, JobEventListener jel) throws Exception {
        String jobName = "gsp_relation_rules_gen";

        //除去换序后的一级频繁项集
        OdpsTable otable = new OdpsTable(inputTable.getTableName());
        List<OdpsTablePartition> parts = otable.listPartitionsInfo();
        for (int i = 0; i < parts.size(); i++) {
            if ("frequentitemset=1".equals(parts.get(i).getPartitionPath())) parts.remove(i);
        }

        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("inputtablejson4map", new OdpsInputData(inputTable.getTableName(), OdpsTablePartition.toString(parts)).toJson());
        paraMap.put("inputtablejson", inputTable.toJson());
        if (mapTable == null) paraMap.put("inputitemmaptablejson", "");
        else paraMap.put("inputitemmaptablejson", mapTable.toJson());
        paraMap.put("globaltransactioncount", globaltransactioncount);
        paraMap.put("outputtablejson", outTable.toJson());
        paraMap.put("minconfidence", String.valueOf(minConfidence));

        int mapInsCount = getInstanceCount4RR(inputTable.getRowSize());
        if (jel != null) jel.setInstanceNum(mapInsCount);
        MRJson jsonMR = MRJsonBuilder.getGSPRelationRulesMRJobJson(jobName, mapInsCount, executableUri, paraMap);
        return jsonMR.jsonStr;
    }

    public static String GetFiTransformJobJson(OdpsInputData inputTable, OdpsInputData mapTable, OdpsOutputData outTable, int partitionCount, JobEventListener jel) {
        String jobName = "fi_transform";

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("inputtablejson", inputTable.toJson());
        map.put("maptablejson", mapTable.toJson());
        map.put("outputtablejson", outTable.toJson());

        // The map count is taken directly from partitionCount, with no size-based scaling.
        int mapInsCount = partitionCount;
        if (jel != null) jel.setInstanceNum(mapInsCount);
        MRJson jsonMR = MRJsonBuilder.getFiTransformMRJobJson(jobName, mapInsCount, executableUri, map);
        return jsonMR.jsonStr;
    }

    /**
     * Takes the first- and second-level itemset tables as input and reports nothing to a listener.
     */
    public static String GetPrefixSpanJobJson(OdpsMatrix inputTable, OdpsInputData seqTable, OdpsInputData lastF1Table, OdpsInputData lastF2Table, OdpsOutputData outTable, String outputPartition,
                                              int maxRelation, int maxItemInAssociation, long minSupportCount, long maxCap) throws Exception {
        String jobName = "prefixspan";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("inputtablejson", inputTable.getJsonDesc());
        map.put("mseqtablejson", seqTable.toJson());
        map.put("outputtablejson", outTable.toJson());
        map.put("outputpartition", outputPartition);
        map.put("frequent1itemsettablejson", lastF1Table.toJson());
        map.put("frequent2itemsettablejson", lastF2Table.toJson());
        map.put("minsupportcount", minSupportCount);
        map.put("mmaxrelation", String.valueOf(maxRelation));
        map.put("mmaxiteminassociation", String.valueOf(maxItemInAssociation));
        map.put("mmingap", String.valueOf(minCap));
        map.put("mmaxgap", String.valueOf(maxCap));

        int mapInsCount = getInstanceCount(inputTable.getNonZero());
        // Unlike the other counting jobs, reducers equal mappers here.
        int reduceInsCount = mapInsCount;

        MRJson jsonMR = MRJsonBuilder.getPrefixSpanKFrequentItemsetMRJobJson(jobName, mapInsCount, reduceInsCount, executableUri, map);
        return jsonMR.jsonStr;
    }

    /**
     * Chooses map instances in bands of the non-zero count. Up to 1,000,000 gives 1, up to
     * 10,000,000 gives 100, up to 100,000,000 gives 500, and up to 1,000,000,000 gives 2000. Above
     * that it uses one per 1,000,000, halved once if over 10000, and throws if still over 10000.
     * So 15,000,000,000 gives 15000, halved to 7500, while 25,000,000,000 gives 25000, then 12500,
     * and fails.
     */
    private static int getInstanceCount(long dataSize) throws Exception {
        final int NUMBER_PER_NODE = 1000000;
        if (dataSize <= NUMBER_PER_NODE) return 1;

        if (dataSize <= NUMBER_PER_NODE*1L && dataSize > (NUMBER_PER_NODE / 10)*1L)
            return 10;

        if (dataSize <= NUMBER_PER_NODE*10*1L && dataSize > NUMBER_PER_NODE*1L)
            return 100;

        if (dataSize <= NUMBER_PER_NODE*100*1L && dataSize > NUMBER_PER_NODE*10*1L)
            return 500;

        if (dataSize <= NUMBER_PER_NODE*1000*1L && dataSize > NUMBER_PER_NODE*100*1L)
            return 2000;

        int count = (int) (dataSize / NUMBER_PER_NODE);
        if (count > 10000) count /= 2;
        if(count>10000) throw new Exception("input data is too large!");
        return count;
    }

    /**
     * One map instance per 2,000,000 rows (100,000 times 20), at least 1 and at most 1000:
     * 10,000,000 rows give 5, and 1,000,000 rows give 1.
     */
    private static int getInstanceCount4RR(long rowSize) {
        final int NUMBER_PER_NODE = 100000;
        int insCount = Math.max((int) (rowSize / NUMBER_PER_NODE / 20), 1);
        return Math.min(insCount, 1000);

    }

    /**
     * Prints the map instance count for 15,000,000,000 entries, which the halving rule turns into
     * 7500.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(getInstanceCount(15000000000L));
    }
}
