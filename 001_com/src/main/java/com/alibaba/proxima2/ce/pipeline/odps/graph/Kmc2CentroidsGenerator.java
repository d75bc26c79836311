/*
 * Picks starting k-means centers from an in-memory list of records with a Markov-chain style
 * seeding and writes them to a table through OdpsUtil. The first center is one randomly chosen
 * record. Each further center comes from a fresh random sample of chainLength records: their
 * distances to the nearest center chosen so far are computed in parallel, and then a walk along
 * those scores picks one record. Vectors are read from each record's "vector" column and turned
 * into buffers by the pipeline context before they are measured.
 */
package com.alibaba.proxima2.ce.pipeline.odps.graph;

import com.alibaba.proxima2.ce.common.CenterMatrix;
import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.Constants;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.utils.OdpsUtil;
import com.alibaba.proxima2.core.IndexFactory;
import com.alibaba.proxima2.core.IndexMeasure;
import com.aliyun.odps.data.Record;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Kmc2CentroidsGenerator {

    private static final Logger log = LoggerFactory.getLogger(Kmc2CentroidsGenerator.class);
    /**
     * Sets how many candidate records are sampled in each round. initCentroidsKmc2 lowers it to
     * the record count when there are fewer records, and the lowered value stays on this instance
     * for later calls.
     */
    public int chainLength = Constants.KMEANS_KMC2_CHAIN_NUM;
    private OdpsUtil odpsUtil;

    private List<Double> scoreList;
    private int dataType;
    private char delim;
    private int dimension;
    private boolean isBinaryAsInt32;
    private String indexMeasureStr;
    private IndexMeasure indexMeasure;
    private PipelineContext context;
    ExecutorService taskPool;
    CenterMatrix centerMatrix;

    /**
     * Throws SDK_ERROR when the configured measure name yields no measure, so every constructed
     * generator holds a usable measure. The delimiter is only the separator's first character.
     */
    public Kmc2CentroidsGenerator(OdpsUtil odpsUtil, PipelineContext context) throws ProximaCEException {
        this.context = context;
        Config config = context.getConfig();
        this.odpsUtil = odpsUtil;
        this.dataType = config.getDataType();
        this.delim = config.getVectorSeparator().charAt(0);
        this.dimension = config.getDimension();
        this.isBinaryAsInt32 = config.isParseBinaryAsInt32();
        this.indexMeasureStr = config.getMeasureName();
        this.indexMeasure = IndexFactory.CreateMeasure(indexMeasureStr);
        if (this.indexMeasure == null) {
            throw new ProximaCEException(ErrorCode.SDK_ERROR, String
                    .format("IndexFactory.CreateMeasure failed, dataType: %d, indexMeasureStr=%s", dataType, indexMeasureStr));
        }
    }

    /**
     * Both strings are converted by the context, and the measure compares dimension elements; the
     * float result is widened to Double.
     */
    private Double calDistance(String feature1, String feature2) throws ProximaCEException {
        ByteBuffer bf1 = context.convertVector(feature1);
        ByteBuffer bf2 = context.convertVector(feature2);
        float dist = indexMeasure.distance(bf1, bf2, dimension);
        return (double) dist;
    }

    /**
     * Makes one pass over the records and keeps record i when a random value modulo the number of
     * records left is below the number still wanted. When the number wanted equals the number
     * left, every remaining record is kept. Chosen vectors fill slots 0, 1, 2 and so on, each with
     * its list position i as its id.
     */
    public void randomSelectBenches(List<Record> lists, long sampleNum, CenterMatrix matrix) {
        Random random = new Random();

        int count = lists.size();
        // Asking for more samples than there are records just takes every record.
        if (sampleNum > count)
            sampleNum = count;

        int addNum = 0;
        for (int i = 0; sampleNum > 0 && i < count; ++i) {
            int randomValue = random.nextInt(Constants.KMEANS_SAMPLE_BOUND);
            if (randomValue % (count - i) < sampleNum) {
                String v = lists.get(i).getString("vector");
                matrix.setCenter(addNum, i, v);
                sampleNum--;
                addNum++;
            }
        }
    }

    public void initCentroidsKmc2(List<Record> lists, String outTable, int centerNum) throws ProximaCEException {

        long docNum = lists.size();
        if (this.chainLength > docNum) {
            this.chainLength = (int) docNum;
        }

        Random rand = new Random();

        // This fixed-size list starts full of nulls and holds one score per candidate, filled by
        // position below.
        this.scoreList = Arrays.asList(new Double[this.chainLength]);
        centerMatrix = new CenterMatrix(centerNum, 0, 0);

        log.info("Kmc2CentroidsGenerator, begin to  sampleTableToMatrix ");
        // The first center is a single random record placed in slot 0.
        this.randomSelectBenches(lists, 1, centerMatrix);
        log.info("Kmc2CentroidsGenerator, end to  sampleTableToMatrix ");

        for (int i = 1; i < centerNum; i++) {
            CenterMatrix benchMatrix = new CenterMatrix(this.chainLength, 0, 0);

            log.info("i={},Kmc2CentroidsGenerator, begin to  sampleTableTo BenchMatrix ", i);
            // A new random candidate sample is drawn each round, so candidates can differ between
            // rounds.
            this.randomSelectBenches(lists, this.chainLength, benchMatrix);

            taskPool = Executors.newWorkStealingPool(10);
            List<Callable<Double>> tasks = new ArrayList<Callable<Double>>(this.scoreList.size());
            // 计算benchmark中每个点(bench)与已选聚类中心的最小距离，准备下一步选择新的聚类中心
            for (int j = 0; j < this.scoreList.size(); j++) {
                final int index = j;
                // Each task returns its candidate's smallest distance to the current centers;
                // Double.MAX_VALUE stays only if there are no centers to compare.
                tasks.add(() -> {
                    Double minScore = Double.MAX_VALUE;
                    for (int k = 0; k < centerMatrix.getCenterNum(); k++) {
                        Double newScore = calDistance(centerMatrix.getCenters().get(k),
                                benchMatrix.getCenters().get(index));
                        if (newScore < minScore) {
                            minScore = newScore;
                        }
                    }
                    return minScore;
                });
            }
            try {

                // invokeAll waits for every task and returns futures in task order, so result
                // index j is candidate j.
                List<Future<Double>> results = taskPool.invokeAll(tasks);
                ListIterator<Future<Double>> iterator = results.listIterator();
                while (iterator.hasNext()) {
                    int index = iterator.nextIndex();
                    Future<Double> val = iterator.next();
                    this.scoreList.set(index, val.get());
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                throw new ProximaCEException(ErrorCode.ODPS_RUNNING_ERROR, "kmc2 thread error");
            }

            // 采样方式初始化聚类中心
            Double x = this.scoreList.get(0);
            int xj = 0;
            for (int j = 0; j < this.scoreList.size(); j++) {
                Double y = this.scoreList.get(j);
                float f = rand.nextFloat();
                // The walk moves to candidate j when the current score times a uniform f in [0,1)
                // is below y, or when the current score is zero. With x=4 and y=1, f=0.2 gives
                // 0.8<1, so it moves; f=0.5 gives 2, so it stays.
                if (x == 0 || x * f < y) {
                    x = y;
                    xj = j;
                }
            }
            // The chosen candidate's original record position and vector become center i.
            centerMatrix.setCenter(i, benchMatrix.getIds().get(xj), benchMatrix.getCenters().get(xj));

        }
        // The table is written only after all centerNum centers are chosen.
        odpsUtil.dumpCenterMatrix(centerMatrix, outTable);
    }

}
