/*
 * Measures recall@k of approximate nearest-neighbour results against exact ground-truth results,
 * both read from ODPS tables. computeRecall runs one SQL template against each table and gets two
 * result sets, each sorted by pk and then by score. It then walks both sets together as a merge
 * join. readSamePk gathers the consecutive rows of one pk and returns the first row of the next
 * pk, which the caller must pass into the next readSamePk call. For each pk found in both sets,
 * updateRecall adds per-k fractions, and computeRecall finally divides the sums by the number of
 * matched pks.
 */
package com.alibaba.proxima2.ce.utils;

import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.ResultSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class RecallUtil {
    private static final Logger log = LoggerFactory.getLogger(RecallUtil.class);
    private String queryTable;
    private String queryPartition;
    private String groundTruthTable;
    private String groundTruthPartition;
    private String knnTable;
    private String knnPartition;
    /**
     * Upper bound on how many query pks the subquery selects for both tables.
     */
    private int computeCount;
    /**
     * Comma-separated cutoffs such as "1,10,100"; each cutoff becomes one key of the returned map.
     */
    private String topk;
    /**
     * Chooses descending score order within a pk, for scores where larger means more similar.
     */
    private boolean descSort;

    public RecallUtil(String queryTable, String queryPartition,
                      String groundTruthTable, String groundTruthPartition,
                      String knnTable, String knnPartition,
                      int computeCount, String topk, boolean descSort) {
        this.queryTable = queryTable;
        this.queryPartition = queryPartition;
        this.groundTruthTable = groundTruthTable;
        this.groundTruthPartition = groundTruthPartition;
        this.knnTable = knnTable;
        this.knnPartition = knnPartition;
        this.computeCount = computeCount;
        this.topk = topk;
        this.descSort = descSort;
    }

    public Map<Integer, Double> computeRecall(OdpsUtil odpsUtil) throws ProximaCEException {
        // TreeMap keeps the cutoffs in ascending k order. Duplicate cutoffs collapse into one key,
        // and a non-numeric or space-padded entry makes Integer.valueOf throw
        // NumberFormatException.
        Map<Integer, Double> recalls = new TreeMap<>();
        for (String k : topk.split(",")) {
            recalls.put(Integer.valueOf(k), 0.0);
        }
        String order = descSort ? "desc" : "asc";
        // "distribute by 1" sends every row to one reducer, so "sort by" gives a total order. The
        // merge loop below depends on both sets being ordered by pk in the same way, and
        // knn_result breaks ties between equal scores.
        String selectSql = "select pk,knn_result,cast(score as double) as score from %s where pt = '%s' and pk in (select pk from %s where pt  = '%s' limit %d ) distribute by 1 sort by pk, score %s, knn_result; ";

        ResultSet groundTruthSet = odpsUtil.processDmlSql(String.format(selectSql, groundTruthTable, groundTruthPartition, queryTable, queryPartition, computeCount, order));
        ResultSet knnSet = odpsUtil.processDmlSql(String.format(selectSql, knnTable, knnPartition, queryTable, queryPartition, computeCount, order));

        log.info("Ground truth total record: {}, knn total record: {}", groundTruthSet.getRecordCount(), knnSet.getRecordCount());
        int matchPkCount = 0;

        PkAndVectors oneGt = readSamePk(null, groundTruthSet);
        PkAndVectors oneKnn = readSamePk(null, knnSet);
        // The pk comparison must match the SQL sort order. A numeric pk sorts "9" before "10",
        // while String.compareTo would put "10" first and break the merge.
        boolean integralPk = isIntegralPk(groundTruthSet);
        // The loop stops as soon as either set is exhausted; the checks after the loop only log
        // any leftover pks.
        while (oneGt != null && oneKnn != null) {
            int cmpResult = integralPk
                    ? Long.compare(Long.parseLong(oneGt.getPk()), Long.parseLong(oneKnn.getPk()))
                    : oneGt.getPk().compareTo(oneKnn.getPk());
            if (cmpResult == 0) {
                if (oneGt.getVectors().size() != oneKnn.getVectors().size()) {
                    log.warn("Pk {} result count mismatch, gt={}, knn={}", oneGt.getPk(), oneGt.getVectors().size(), oneKnn.getVectors().size());
                }
                updateRecall(recalls, oneGt.getVectors(), oneKnn.getVectors(), oneGt.getPk());

                // Passing the saved lookahead record in makes sure the first row of the next pk is
                // not lost.
                oneGt = readSamePk(oneGt.getNextRecord(), groundTruthSet);
                oneKnn = readSamePk(oneKnn.getNextRecord(), knnSet);

                matchPkCount++;
            } else if (cmpResult < 0) {
                // 近似结果缺少该key，直接跳过
                log.warn("Knn miss one key:{}, has key:{}", oneGt.getPk(), oneKnn.getPk());
                oneGt = readSamePk(oneGt.getNextRecord(), groundTruthSet);
            } else if (cmpResult > 0) {
                // 精确值不全是不符合预期的
                log.warn("Ground truth miss one key:{}, has key:{}", oneKnn.getPk(), oneGt.getPk());
                oneKnn = readSamePk(oneKnn.getNextRecord(), knnSet);
            }
        }

        if (oneGt != null) {
            // 近似结果缺少部分key
            log.warn("knn miss some keys");
        }
        if (oneKnn != null) {
            // 精确值不全，会影响准确性
            log.warn("Ground truth miss some keys");
        }
        log.info("matchPkCount: {}", matchPkCount);
        // With no matched pks, every value stays 0.0. Otherwise each sum becomes a mean; for
        // example, recall@10 contributions of 0.9 and 0.7 from two pks give 0.8.
        if (matchPkCount > 0) {
            for (Map.Entry<Integer, Double> entry : recalls.entrySet()) {
                entry.setValue(entry.getValue() / matchPkCount);
            }
        }
        return recalls;
    }

    /**
     * Returns true when the pk column is an integer type, so SQL sorts it numerically.
     */
    private boolean isIntegralPk(ResultSet records) {
        OdpsType type = records.getTableSchema().getColumn("pk").getTypeInfo().getOdpsType();
        return type == OdpsType.BIGINT || type == OdpsType.INT
                || type == OdpsType.SMALLINT || type == OdpsType.TINYINT;
    }

    /**
     * For each cutoff i present in recalls, counts how many of the first i knn results appear
     * among the first i ground-truth results, and adds matchCount/i. For example, with gt [a,b]
     * and knn [b,c] at i=2, only b matches, so 0.5 is added. A pk with fewer ground-truth rows
     * than k never reaches that cutoff, so it adds 0 there but still counts in the divisor. A knn
     * list shorter than i is still divided by i.
     */
    private void updateRecall(Map<Integer, Double> recalls,
                              List<Vector> gtVectors, List<Vector> knnVectors, String pk) {
        // 实现简洁但效率不高
        Set<String> gtKnnResults = new HashSet<>();
        for (int i = 1; i <= gtVectors.size(); i++) {
            // gt中最相似的i个key
            gtKnnResults.add(gtVectors.get(i - 1).getKnnResult());

            if (recalls.containsKey(i)) {
                int matchCount = 0;
                // 近似计算返回的key
                for (int j = 0; j < i && j < knnVectors.size(); j++) {
                    if (gtKnnResults.contains(knnVectors.get(j).getKnnResult())) {
                        matchCount++;
                    }
                }
                Double prev = recalls.getOrDefault(i, 0.0);
                recalls.put(i, prev + (double) matchCount / i);
            }
        }
    }

    /**
     * Expects records to be positioned just after firstRecord. A null firstRecord means the next
     * row is read, and null is returned when none is left. Grouping compares pk strings with
     * equals, so it relies on equal pks arriving consecutively. nextRecord is null once the set is
     * exhausted.
     */
    private PkAndVectors readSamePk(Record firstRecord, ResultSet records) {
        if (firstRecord == null) {
            if (!records.hasNext()) {
                return null;
            }
            firstRecord = records.next();
        }

        PkAndVectors res = new PkAndVectors();
        res.setPk(firstRecord.getString("pk"));
        List<Vector> vectors = new ArrayList<>();
        res.setVectors(vectors);

        vectors.add(new Vector(firstRecord.getString("knn_result"),
                firstRecord.getDouble("score")));

        while (records.hasNext()) {
            Record next = records.next();
            if (next.getString("pk").equals(res.getPk())) {
                vectors.add(new Vector(next.getString("knn_result"),
                        next.getDouble("score")));
            } else {
                res.setNextRecord(next);
                return res;
            }
        }

        res.setNextRecord(null);
        return res;
    }

    /**
     * One pk, its ordered neighbour rows, and the lookahead row that belongs to the following pk.
     */
    @Data
    class PkAndVectors {
        String pk = null;
        List<Vector> vectors = null;
        Record nextRecord = null;

        public PkAndVectors() {
        }

        public String getPk() {
            return pk;
        }

        public List<Vector> getVectors() {
            return vectors;
        }

        public Record getNextRecord() {
            return nextRecord;
        }

        public void setPk(String pk) {
            this.pk = pk;
        }

        public void setVectors(List<Vector> vectors) {
            this.vectors = vectors;
        }

        public void setNextRecord(Record nextRecord) {
            this.nextRecord = nextRecord;
        }
    }

    @Data
    class Vector {
        String knnResult;
        double score;

        Vector(String knnResult, double score) {
            this.knnResult = knnResult;
            this.score = score;
        }

        public String getKnnResult() {
            return knnResult;
        }

        public double getScore() {
            return score;
        }

        public void setKnnResult(String knnResult) {
            this.knnResult = knnResult;
        }

        public void setScore(double score) {
            this.score = score;
        }
    }
}
