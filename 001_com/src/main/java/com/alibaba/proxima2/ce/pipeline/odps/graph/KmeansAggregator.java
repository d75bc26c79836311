/*
 * Runs k-means inside an ODPS Graph job, with one assignment-and-update pass per superstep.
 * createStartupValue loads the starting centers from a resource table and builds zeroed per-center
 * sums and counts. Each superstep, createInitialValue reuses the last aggregated value and
 * aggregate adds each incoming point to the sum and count of its nearest center. merge then adds
 * partial values together, and terminate turns sums into new centers, resets the accumulators, and
 * stops when every center moved less than a threshold or on the last allowed superstep, writing
 * the centers out. KmeansValue carries the centers, sums, counts and vector settings from one step
 * to the next.
 */
package com.alibaba.proxima2.ce.pipeline.odps.graph;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.Constants;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.utils.VectorConvert;
import com.alibaba.proxima2.core.IndexFactory;
import com.alibaba.proxima2.core.IndexMeasure;
import com.aliyun.odps.graph.Aggregator;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.io.BytesWritable;
import com.aliyun.odps.io.DoubleWritable;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.WritableRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KmeansAggregator extends Aggregator<KmeansValue> {
    private static final Logger log = LoggerFactory.getLogger(KmeansAggregator.class);

    /**
     * Created on the first initIndexMeasure call and shared by every distance task this instance
     * runs.
     */
    private IndexMeasure indexMeasure;
    /**
     * Created lazily on the first createInitialValue and reused for all later supersteps on this
     * instance.
     */
    private ExecutorService threadPool;

    /**
     * Divides each running sum by count, casts the result to the element type and writes it in
     * native byte order. It also sets each sum back to zero in the same pass, so the next
     * superstep starts from zero. The casts truncate toward zero: 7/2=3.5 is stored as 3. A
     * dataType other than 6, 7, 4 or 1 returns null.
     */
    private ByteBuffer computeNewCenter(Tuple sum, long count, int dataType) throws ProximaCEException {
        int capacity = 0;
        ByteBuffer bf = null;
        // One byte per element here, each value written as a single signed byte.
        if (dataType == 6) {
            capacity = sum.size();
            bf = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());

            for (int j = 0; j < sum.size(); ++j) {
                DoubleWritable s = (DoubleWritable) sum.get(j);
                double val = s.get() / count;
                bf.put((byte) val);
                s.set(0.0);
            }
        } else if (dataType == 7) {
            // Values go through a short view, which leaves the byte buffer's own contents complete
            // for array().
            capacity = sum.size() * 2;
            bf = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
            ShortBuffer sb = bf.asShortBuffer();

            for (int j = 0; j < sum.size(); ++j) {
                DoubleWritable s = (DoubleWritable) sum.get(j);
                double val = s.get() / count;
                sb.put((short) val);
                s.set(0.0);
            }
        } else if (dataType == 4) {
            // Four bytes per element, written through a float view of the same buffer.
            capacity = sum.size() * 4;
            bf = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
            FloatBuffer fb = bf.asFloatBuffer();

            for (int j = 0; j < sum.size(); ++j) {
                DoubleWritable s = (DoubleWritable) sum.get(j);
                double val = s.get() / count;
                fb.put((float) val);
                s.set(0.0);
            }

        } else if (dataType == 1) {
            // 二值向量：每一位按多数投票取 0/1
            String[] vectors = new String[sum.size()];
            for (int j = 0; j < sum.size(); ++j) {
                DoubleWritable s = (DoubleWritable) sum.get(j);
                double val = s.get();
                int ival = 0;
                // Each bit is set only on a strict majority. With count 5, a sum of 3 gives 6>5,
                // so the bit is 1. With count 4, a sum of 2 gives 4>4 false, so a tie gives 0.
                if (val * 2 > count) {
                    ival = 1;
                }
                vectors[j] = String.valueOf(ival);
                s.set(0.0);
            }
            // Bits are passed as "0"/"1" strings to VectorConvert.binaryToByte, which packs them.
            bf = VectorConvert.binaryToByte(vectors);
            return bf;
        }
        return bf;
    }

    /**
     * Adds one point into a center's sums. It uses absolute get(i), so the buffer's position
     * doesn't matter; for types 7 and 4 a new view is made for every element.
     */
    private void updateSum(Tuple sum, ByteBuffer bf, int dataType, int dimension) {
        if (dataType == 6) {
            for (int i = 0; i < dimension; ++i) {
                DoubleWritable s = (DoubleWritable) sum.get(i);
                s.set(s.get() + bf.get(i));
            }
        } else if (dataType == 7) {
            for (int i = 0; i < dimension; ++i) {
                DoubleWritable s = (DoubleWritable) sum.get(i);
                s.set(s.get() + bf.asShortBuffer().get(i));
            }
        } else if (dataType == 4) {
            for (int i = 0; i < dimension; ++i) {
                DoubleWritable s = (DoubleWritable) sum.get(i);
                s.set(s.get() + bf.asFloatBuffer().get(i));
            }
        } else if (dataType == 1) {
            byte[] bytes = bf.array();
            // Only dimension/8 whole bytes are read, most significant bit first, so byte 0xA0 adds
            // 1,0,1,0,0,0,0,0 to sums j=0..7. When dimension isn't a multiple of 8, the trailing
            // sums are left unchanged.
            for (int i = 0; i < (dimension / 8); ++i) {
                for (int j = 0; j < 8; ++j) {
                    DoubleWritable s = (DoubleWritable) sum.get(i * 8 + j);
                    int vv = (bytes[i] & (1 << (7 - j))) >> (7 - j);
                    s.set(s.get() + vv);
                }
            }
        }
    }

    // 在Aggregator的过程中，我们需要初始化digest，一般可以在createStartupValue函数中实现，该函数在super-step开始前被调用并只调用一次。
    @Override
    public KmeansValue createStartupValue(WorkerContext context) throws IOException {
        // The whole pipeline context comes as JSON under the job configuration key
        // "pipelineContext", and every setting below is read from it.
        String pipelineContextStr = context.getConfiguration().get("pipelineContext");
        PipelineContext pipelineContext = PipelineContext.fromJson(pipelineContextStr);
        pipelineContext.prepareEnv();
        Config config = pipelineContext.getConfig();
        String measureName = pipelineContext.getConfig().getMeasureName();
        initIndexMeasure(measureName);
        String kmeansCentreResourceStr = config.getKmeansCenterResourceTableStr();
        KmeansValue aggrVal = null;

        aggrVal = new KmeansValue();
        aggrVal.centers = new Tuple();
        aggrVal.sums = new Tuple();
        aggrVal.counts = new Tuple();
        aggrVal.dataType = pipelineContext.getConfig().getDataType();
        aggrVal.dimension = pipelineContext.getConfig().getDimension();
        aggrVal.delim = pipelineContext.getConfig().getVectorSeparator().charAt(0);
        aggrVal.indexMeasure = pipelineContext.getConfig().getMeasureName();
        // measureLen is the length of the measure name string.
        aggrVal.measureLen = aggrVal.indexMeasure.length();
        aggrVal.aggNum = 0;
        aggrVal.isBinaryAsInt32 = config.isParseBinaryAsInt32();
        // Each resource-table row adds one center, with its sum and count at the same index. Read
        // order therefore fixes the cluster numbers written by terminate. Column 1 holds the
        // vector text converted by the context.
        Iterable<WritableRecord> list = context.readResourceTable(kmeansCentreResourceStr);
        for (WritableRecord centerRecord : list) {
            Tuple sum = new Tuple();
            byte[] bb = pipelineContext.convertVector(centerRecord.get(1).toString()).array();
            // A sum has dimension entries, which for binary vectors means one entry per bit.
            for (int j = 0; j < aggrVal.dimension; ++j) {
                sum.append(new DoubleWritable(0.0));
            }
            LongWritable count = new LongWritable(0);

            aggrVal.sums.append(sum);
            aggrVal.counts.append(count);
            aggrVal.centers.append(new BytesWritable(bb));
        }
        return aggrVal;
    }

    // createInitialValue默认一定会执行
    @Override
    public KmeansValue createInitialValue(WorkerContext context) throws IOException {
        KmeansValue aggrVal = null;

        // Reuses the value produced by the previous superstep at aggregator index 0 and resets
        // only aggNum. Sums and counts were already zeroed, and centers replaced, by terminate.
        aggrVal = (KmeansValue) context.getLastAggregatedValue(0);
        aggrVal.aggNum = 0;
        initIndexMeasure(aggrVal.indexMeasure);

        if (threadPool == null) {
            threadPool = Executors.newWorkStealingPool(10);
        }
        return aggrVal;
    }

    // 真正的执行任务
    @Override
    public void aggregate(KmeansValue value, Object item) throws IOException {
        // The counter exists only to log progress every 1000 points.
        if ((++value.aggNum) % 1000 == 0) {
            log.info("aggregate, aggNum=: {} ", value.aggNum);
        }
        int min = 0;
        double mindist = Double.MAX_VALUE;

        Tuple point = (Tuple) item;
        BytesWritable pbw = (BytesWritable) point.get(0);
        // The point's bytes come from tuple field 0, and only getLength bytes are wrapped.
        ByteBuffer pointBf = ByteBuffer.wrap(pbw.getBytes(), 0, pbw.getLength()).order(ByteOrder.nativeOrder());
        pointBf.rewind();

        // With no centers, the point is dropped without being counted.
        if (value.centers.size() == 0) {
            return;
        }

        List<Callable<Float>> tasks = new ArrayList<Callable<Float>>(value.dimension);

        for (int i = 0; i < value.centers.size(); i++) {
            final int index = i;
            // One task per center computes the distance from this point to that center; every task
            // reads the same point buffer.
            tasks.add(() -> {
                BytesWritable bw = (BytesWritable) value.centers.get(index);
                ByteBuffer centerBf = ByteBuffer.wrap(bw.getBytes(), 0, bw.getLength()).order(ByteOrder.nativeOrder());
                centerBf.rewind();

                return indexMeasure.distance(pointBf, centerBf, value.dimension);
            });
        }

        try {
            List<Future<Float>> results = threadPool.invokeAll(tasks);
            ListIterator<Future<Float>> iterator = results.listIterator();

            while (iterator.hasNext()) {
                int index = iterator.nextIndex();
                Future<Float> val = iterator.next();
                // The strict < keeps the lowest index on ties: distances 2.0, 1.5, 1.5 pick center
                // 1.
                if (val.get() < mindist) {
                    mindist = val.get();
                    min = index;
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            throw new ProximaCEException(ErrorCode.ODPS_RUNNING_ERROR, "Aggregate thread error");
        }

        // Only the nearest center's sum and count change for this point.
        Tuple sum = (Tuple) value.sums.get(min);
        updateSum(sum, pointBf, value.dataType, value.dimension);

        LongWritable count = (LongWritable) value.counts.get(min);
        count.set(count.get() + 1);
    }

    @Override
    public void merge(KmeansValue value, KmeansValue partial) {
        for (int i = 0; i < value.sums.size(); i++) {
            Tuple sum = (Tuple) value.sums.get(i);
            Tuple that = (Tuple) partial.sums.get(i);
            for (int j = 0; j < sum.size(); j++) {
                DoubleWritable s = (DoubleWritable) sum.get(j);
                s.set(s.get() + ((DoubleWritable) that.get(j)).get());
            }
        }

        for (int i = 0; i < value.counts.size(); i++) {
            LongWritable count = (LongWritable) value.counts.get(i);
            count.set(count.get() + ((LongWritable) partial.counts.get(i)).get());
        }
    }

    @Override
    public boolean terminate(WorkerContext context, KmeansValue value) throws IOException {
        // Settings are read again from the job configuration JSON and not from value.
        String pipelineContextStr = context.getConfiguration().get("pipelineContext");
        log.info("KmeansAggregator pipelineContext:{}" + pipelineContextStr);
        PipelineContext pipelineContext = PipelineContext.fromJson(pipelineContextStr);
        String vectorSeparator = pipelineContext.getConfig().getVectorSeparator();
        String measureName = pipelineContext.getConfig().getMeasureName();
        int dataType = pipelineContext.getConfig().getDataType();
        int dimension = pipelineContext.getConfig().getDimension();
        initIndexMeasure(measureName);

        Tuple newCenters = new Tuple(value.sums.size());
        long[] followerCount = new long[value.sums.size()];
        for (int i = 0; i < value.sums.size(); i++) {
            Tuple sum = (Tuple) value.sums.get(i);
            LongWritable lwCount = (LongWritable) value.counts.get(i);
            long count = lwCount.get();
            followerCount[i] = count;

            // An empty cluster divides by 1. Its sums are already zero, so its new center becomes
            // all zeros, or all 0 bits for binary vectors since 0*2>1 is false.
            if (count == 0) {
                count = 1;
            }
            ByteBuffer bf = computeNewCenter(sum, count, dataType);
            // The count is cleared here, while the sums were cleared inside computeNewCenter, so
            // both are ready for the next superstep.
            lwCount.set(0);
            newCenters.set(i, new BytesWritable(bf.array()));
        }
        Tuple oldCenters = value.centers;
        value.centers = newCenters;

        boolean converged = true;

        if (value.centers.size() == 0) {
            return false;
        }

        double distSum = 0.0;
        // The loop stops at the first center that moved at least KMEANS_CONVERGED_VALUE, so
        // distSum covers only the centers checked up to that point.
        for (int i = 0; (i < value.centers.size()) && converged; ++i) {

            BytesWritable obw = (BytesWritable) oldCenters.get(i);
            BytesWritable nbw = (BytesWritable) newCenters.get(i);

            ByteBuffer obf = ByteBuffer.wrap(obw.getBytes(), 0, obw.getLength()).order(ByteOrder.nativeOrder());
            ByteBuffer nbf = ByteBuffer.wrap(nbw.getBytes(), 0, nbw.getLength()).order(ByteOrder.nativeOrder());
            obf.rewind();
            nbf.rewind();

            double dist = indexMeasure.distance(obf, nbf, value.dimension);
            distSum += dist;
            converged = dist < Constants.KMEANS_CONVERGED_VALUE;
        }

        log.info("terminate!! distSum={},converged={},context.getSuperStep()={}", distSum, converged, context.getSuperstep());

        // Supersteps count from 0, so maxIteration-1 is the last one. Each center is then written
        // with its index as the key and its vector as text.
        if (converged || context.getSuperstep() == context.getMaxIteration() - 1) {
            for (int i = 0; i < value.centers.size(); i++) {
                BytesWritable bw = (BytesWritable) value.centers.get(i);
                ByteBuffer nbf = ByteBuffer.wrap(bw.getBytes(), 0, bw.getLength()).order(ByteOrder.nativeOrder());
                nbf.rewind();

                String centerStr = VectorConvert.bufferToString(nbf, dataType, dimension, vectorSeparator.charAt(0), value.isBinaryAsInt32);
                context.write(new Text(Integer.toString(i)), new Text(centerStr));
            }

            // Returning true ends the iteration; returning false runs another superstep.
            return true;
        }

        return false;
    }

    /**
     * Only the first call creates the measure; later calls ignore the name passed in. An unknown
     * name throws PARAMETER_FORMAT_ERROR.
     */
    private void initIndexMeasure(String measureName) throws ProximaCEException {
        // 首次调用时，需要节点内初始化一个indexmeasure实例
        if (indexMeasure == null) {
            indexMeasure = IndexFactory.CreateMeasure(measureName);
            if (indexMeasure == null) {
                throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR, String.format("创建IndexMeasure失败，measure=%s", measureName));
            }
        }
    }
}
