/*
 * Builds k-means centers for cluster sharding and turns them into a searchable center index. apply
 * samples the doc table and picks initial centers, either with kmc2 or by sampling rows. It then
 * runs an ODPS graph job whose loader, vertex and aggregator classes iterate k-means over the
 * sample and write the final centers to a center table. A second, map-only job reads that table in
 * CenterMatrixBuildMapper, builds a linear index of the centers and, in cleanup, writes the index
 * and a center-to-partition map to the center_matrix volume. The sample and center table names are
 * stored in the shared TmpTableInfo.
 */
package com.alibaba.proxima2.ce.pipeline.odps.worker;

import com.alibaba.proxima2.ce.common.AlgoModelEnum;
import com.alibaba.proxima2.ce.common.ClusterPartitionMap;
import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.Constants;
import com.alibaba.proxima2.ce.common.DataType;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.common.TmpTableInfo;
import com.alibaba.proxima2.ce.pipeline.PipelineWorker;
import com.alibaba.proxima2.ce.pipeline.odps.graph.Kmc2CentroidsGenerator;
import com.alibaba.proxima2.ce.pipeline.odps.graph.KmeansAggregator;
import com.alibaba.proxima2.ce.pipeline.odps.graph.KmeansVertex;
import com.alibaba.proxima2.ce.pipeline.odps.graph.KmeansVertexReader;
import com.alibaba.proxima2.ce.utils.IndexHolderWrapper;
import com.alibaba.proxima2.ce.utils.OdpsKeepLiveUtil;
import com.alibaba.proxima2.ce.utils.OdpsUtil;
import com.alibaba.proxima2.ce.utils.ProximaUtil;
import com.alibaba.proxima2.ce.utils.VolumeUtil;
import com.alibaba.proxima2.core.CentroidList;
import com.alibaba.proxima2.core.CompactIndexFeatures;
import com.alibaba.proxima2.core.IndexCluster;
import com.alibaba.proxima2.core.IndexFactory;
import com.alibaba.proxima2.core.IndexHolder;
import com.alibaba.proxima2.core.IndexMeta;
import com.alibaba.proxima2.core.IndexParams;
import com.alibaba.proxima2.core.IndexSimplePipeline;
import com.alibaba.proxima2.core.IndexThreads;
import com.alibaba.proxima2.core.SingleQueueIndexThreads;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.data.VolumeInfo;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.mapred.Job;
import com.aliyun.odps.mapred.Mapper;
import com.aliyun.odps.mapred.MapperBase;
import com.aliyun.odps.mapred.conf.JobConf;
import com.aliyun.odps.mapred.utils.OutputUtils;
import com.aliyun.odps.pipeline.Pipeline;
import com.aliyun.odps.volume.FileSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.bytedeco.javacpp.IntPointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KmeansGraphJobWorker implements PipelineWorker {
    private static final Logger log = LoggerFactory.getLogger(KmeansGraphJobWorker.class);

    @Override public void apply(PipelineContext ctx) throws ProximaCEException {
        Config config = ctx.getConfig();
        // Returns early, leaving TmpTableInfo without center tables, when no build is needed or
        // when sharding mode is hash (compared ignoring case), because only clustering uses
        // centers.
        if (!ctx.needBuild()) {
            log.info("config not need KmeansGraphJobWorker.");
            return;
        }

        if ("hash".equalsIgnoreCase(config.getShardingMode())) {
            log.info("Skip clustering");
            return;
        }

        TmpTableInfo tmpTableInfo = ctx.getTmpTableInfo();
        String initCenterTable = tmpTableInfo.getKmeansInitCenterTable();
        
        OdpsUtil odpsUtil = new OdpsUtil(config.getOdpsParams().getMemberMap());
        // Both tables are created up front. The center table, created from the doc table and its
        // partition, is the graph job's output.
        String sampleTable = odpsUtil.createDocSampleTable(config.getDocTable());
        String centerTable = odpsUtil.createDocCenterTable(config.getDocTable(), config.getDocTablePartition());

        long docCount = odpsUtil.getCountOfTable(config.getDocTable(), config.getDocTablePartition());
        // The cast truncates: 1,000,000 docs at ratio 0.05 give 50,000, while 10 docs at ratio
        // 0.05 give 0 and fall back to the full doc count, so the sample is not empty when the
        // table has rows.
        long sampleCount = (long)(docCount * config.getKmeansSampleRatio());
        if (sampleCount == 0) {
            sampleCount = docCount;
        }

        // kmc2 reads up to sampleCount records into an in-memory list below, so for that method
        // the count is capped at MAX_KMEANS_KMC2_SAMPLE_COUNT.
        if ("kmc2".equals(config.getKmeansInitCenterMethod())) {
            if (sampleCount > Constants.MAX_KMEANS_KMC2_SAMPLE_COUNT) {
                sampleCount = Constants.MAX_KMEANS_KMC2_SAMPLE_COUNT;
            }
        }

        long centerNum = config.getKmeansClusterNumber();
        // There cannot be more centers than documents, so the cluster number is clamped to
        // docCount; for example, 1,000 clusters over 300 docs gives 300 centers.
        if (centerNum > docCount) {
            centerNum = docCount;
        }

        log.info("KmeansInitCenterMethod:{}, KmeansGraphJobWorker begin sampleTable :{}, sampleCount:{}", config.getKmeansInitCenterMethod(), sampleTable, sampleCount);
        // Ratios above 0.1 sample exactly sampleCount rows. Smaller ratios use the SQL sampler,
        // which is given only the ratio, so the real row count is queried and logged afterwards.
        if (config.getKmeansSampleRatio() > 0.1) { 
          odpsUtil.sampleTable(config.getDocTable(), config.getDocTablePartition(), sampleTable, sampleCount);
        } else {
          odpsUtil.sampleTableWithSql(config.getDocTable(), config.getDocTablePartition(), sampleTable, config.getKmeansSampleRatio());
          log.info("Actual sample table count {}", odpsUtil.getCountOfTable(sampleTable));
        }

        // kmc2 seeds centers from the first sampleCount rows of the sample table. Otherwise the
        // init center table is filled by sampling centerNum rows of the sample table.
        if ("kmc2".equals(config.getKmeansInitCenterMethod())) {
            log.info("Kmc2 init center table : {}, centerNum: {}", initCenterTable, centerNum);
            
            List<Record> records = odpsUtil.getRecord(sampleTable,  0, sampleCount);
            Kmc2CentroidsGenerator kmc2 = new Kmc2CentroidsGenerator(odpsUtil, ctx);
            kmc2.initCentroidsKmc2(records, initCenterTable, (int)centerNum);

        } else {
            log.info("Sample init center table : {}, centerNum:{}", initCenterTable, centerNum);
            odpsUtil.sampleTable(sampleTable, null, initCenterTable, centerNum);
        }

        // Recorded in the shared TmpTableInfo before the graph job runs, so the names are set even
        // if the job later fails.
        tmpTableInfo.setKmeansCenterTable(centerTable);
        tmpTableInfo.setKmeansDocSampleTable(sampleTable);
        
        log.info("KmeansGraphJobWorker begin run! sampleTable:{}, initCenterTable:{}", sampleTable, initCenterTable);
        GraphJob job = new GraphJob();
        // A positive configured worker count wins. Otherwise the estimate is applied only when it
        // exceeds 1000, and the job default stays in place for smaller estimates.
        if (config.getKmeansWorkerNum() > 0) {
            job.set("odps.graph.worker.num", String.valueOf(config.getKmeansWorkerNum()));
            log.info("KmeansGraphJob set user config workerNum:{}", config.getKmeansWorkerNum());
        } else {
            long workerNum = estimateWorkerNum(config.getDataType(), config.getDimension(), sampleCount);
            if (workerNum > 1000) {
                job.set("odps.graph.worker.num", String.valueOf(workerNum));
                log.info("KmeansGraphJob set estimateWorkerNum:{}", workerNum);
            } else {
                log.info("KmeansGraphJob do not need to set estimateWorkerNum:{}", workerNum);
            }            
        }

        // Loader, vertex and aggregator classes define the k-means iteration. Loaded vertices are
        // not repartitioned at runtime, and input is split by KMEANS_WORKER_SPLIT_SIZE with worker
        // memory set to 8192.
        job.setGraphLoaderClass(KmeansVertexReader.class);
        job.setRuntimePartitioning(false);
        job.setVertexClass(KmeansVertex.class);
        job.setAggregatorClass(KmeansAggregator.class);
        job.setSplitSize(Constants.KMEANS_WORKER_SPLIT_SIZE);
        job.set("odps.graph.worker.memory", "8192");


        try {
            job.addInput(TableInfo.builder().tableName(sampleTable).build());
            
            // The configured center resource is attached alongside the sample table input. Graph
            // output goes to the center table that the second job reads.
            job.addResource(config.getKmeansCenterResourceTableStr());
            job.addOutput(TableInfo.builder().tableName(centerTable).build());
        } catch (IOException e) {
            throw new ProximaCEException(ErrorCode.ODPS_RUNNING_ERROR, "KmeansGraphJobWorker Job running error.");
        }
        
        // The whole context travels to the graph job as a string in its configuration, and the
        // configured iteration count bounds the k-means rounds.
        job.set("pipelineContext", ctx.toString());
        job.setMaxIteration(config.getKmeansIterNum());

       // A negative priority leaves the job's default priority unchanged.
       if(ctx.getConfig().getOdpsTaskPriority() >= 0) {
           job.setJobPriority(ctx.getConfig().getOdpsTaskPriority());
        }

        try {
            // An IOException from the graph run is rethrown as ODPS_RUNNING_ERROR, which stops
            // apply before the center matrix job starts.
            job.run();
        } catch (IOException e) {
            e.printStackTrace();
           throw new ProximaCEException(ErrorCode.ODPS_RUNNING_ERROR, "KmeansGraphJobWorker Job running error.");
       }

        log.info("kmeans graph job finish.");
        log.info("start new job: init index and write to volume.");
        {
            // Map-only job over the final center table. Its mapper writes into the center_matrix
            // volume partition that SeekJobWorker reads in cluster mode.
            Job job2 = new Job();
            Pipeline pipeline = Pipeline.builder()
                .addMapper(CenterMatrixBuildMapper.class)
                .createPipeline();
            OdpsUtil.setCommonJobConf(job2, ctx);
            job2.setPipeline(pipeline);
            job2.addInput(TableInfo.builder().tableName(centerTable).build());
            OutputUtils.addVolume(new VolumeInfo(
                VolumeUtil.getVolumeName(ctx),
                VolumeUtil.getCenterMatrixIndexVolumePartition(ctx), "center_matrix"), job2
            );

            // run can fail by throwing or by returning false; both cases become
            // ODPS_RUNNING_ERROR.
            boolean is_success = false;
            try {
                is_success = job2.run();
           } catch (OdpsException e) {
               e.printStackTrace();
               throw new ProximaCEException(ErrorCode.ODPS_RUNNING_ERROR, "CenterMatrix Build Job running error.");
            }
            if(!is_success) {
                throw new ProximaCEException(ErrorCode.ODPS_RUNNING_ERROR, "CenterMatrix Build Job running error.");
            }

       }
    }

   /**
    * Estimates graph workers from the total sample size at 4096 * 1536 = 6,291,456 per worker,
    * floored and capped at KMEANS_MAX_WORKER_NUM. For example, a vector length of 512 over
    * 10,000,000 docs is 5,120,000,000, giving 813, which apply leaves unset because it is not
    * above 1000. Data types absent from the type map throw PARAMETER_FORMAT_ERROR.
    */
   public static long estimateWorkerNum(int dataType, int dimension, long docCounts) throws ProximaCEException {
        if(!DataType.getTypeMap().containsValue(dataType)) {
            throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
                    String.format("type %d is not supported.", dataType));
        }
        long vectorLength = ProximaUtil.ElementSizeof(dataType, dimension);
        long sumVectorLength = vectorLength * docCounts;

        long workerNum = (sumVectorLength/(4096 * 1536));
       if (workerNum > Constants.KMEANS_MAX_WORKER_NUM) {
            workerNum = Constants.KMEANS_MAX_WORKER_NUM;
       }
        log.info("KmeansGraphJob estimateWorkerNum, vectorLength={}, sumVectorLength={}, workerNum={}.", vectorLength, sumVectorLength, workerNum);

        return workerNum;
    }

    /**
     * Each map task works in three stages. setup prepares an empty linear index pipeline, map
     * collects each center into an index holder, and cleanup dumps the index and a pk-to-partition
     * map into the center_matrix volume. The keep-alive helper runs from setup until cleanup
     * finishes.
     */
    public static class CenterMatrixBuildMapper extends MapperBase {
        OdpsKeepLiveUtil odpsKeepLiveUtil;
        FileSystem indexOutputFs;
        PipelineContext pipelineContext;
        IndexSimplePipeline pipeline;
        IndexHolderWrapper holderWrapper;
        /**
         * Maps each center pk to its partition label; it is filled only in cleanup.
         */
        Map<Long, Long> partitionMap = new HashMap<>();
        /**
         * Number of center records seen by this task, compared against columnNum in cleanup.
         */
        AtomicLong count = new AtomicLong(0);

       @Override
        public void setup(TaskContext ctx) throws IOException {
            odpsKeepLiveUtil = new OdpsKeepLiveUtil(ctx);
            odpsKeepLiveUtil.start();

            indexOutputFs = ctx.getOutputVolumeFileSystem("center_matrix");
            JobConf jobConf = ctx.getJobConf();
            log.info("CenterMatrixBuildMapper pipelineContext:{}", jobConf.get("pipelineContext"));
            // Rebuilds the context from the pipelineContext key of the job conf. Its config
            // supplies data type, dimension, measure and the vector conversion used in map.
            pipelineContext = PipelineContext.fromJson(jobConf.get("pipelineContext"));
            pipelineContext.prepareEnv();
            Config config = pipelineContext.getConfig();

            pipeline = new IndexSimplePipeline();
            pipeline.set_meta(config.getDataType(), config.getDimension());
            pipeline.set_major_order(2);
            IndexParams buildParams = new IndexParams();
            // Uses a linear builder, the configured measure and a file dumper, with index meta
            // taken from the configured data type and dimension.
            pipeline.set_builder(AlgoModelEnum.LINEAR.getBuilderName(), buildParams);
            
            pipeline.set_measure(config.getMeasureName(), ProximaUtil.parseParams(config.getMeasureParams()));
            pipeline.set_dumper("FileDumper", new IndexParams());

            holderWrapper = new IndexHolderWrapper(config.getDataType(), config.getDimension());
        }
        
        @Override
        public void map(long key, Record record, TaskContext context) throws IOException {
            count.getAndIncrement();
            // pk must parse as a long, or Long.parseLong throws NumberFormatException and fails
            // the task. The vector string is converted by the context before it is added to the
            // holder.
            long pk = Long.parseLong(record.getString("pk"));
            String vector = record.getString("vector");

            System.out.printf("pk: %s, vector: %s%n", pk, vector);
        
            holderWrapper.emplace(pk, pipelineContext.convertVector(vector).array());
        }

        @Override
        public void cleanup(TaskContext ctx) throws IOException {
            try {
                // The index is built into a local temp file first; a nonzero pipeline result
                // aborts before anything is uploaded.
                Path tmpIndex = Files.createTempFile("proxima", ".centermatrixindex");
                int ret = pipeline.run(holderWrapper.getIndexHolder(), tmpIndex.toString());

                if (ret != 0) {
                    throw new ProximaCEException(ret, "构建center matrix索引失败");
                }

                log.info("Build index success, path: {}", tmpIndex);

                log.info("Copy odps volume begin");
                // Mock runs skip both volume writes but still build the index and the partition
                // map.
                if (!pipelineContext.getConfig().isMock()) {
                    try {
                        VolumeUtil.uploadToVolume(tmpIndex.toString(), "center_matrix.index", indexOutputFs);
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        throw new ProximaCEException(ErrorCode.ODPS_RUNNING_ERROR, "upload center matrix index to volume failed.");
                    }
                }

                log.info("Copy odps volume end");

                int columnNumber = (int)pipelineContext.getConfig().getColumnNum();
                // With more centers than columnNum, the centers are clustered again into columnNum
                // groups, and each center's pk is mapped to its group label. With at most columnNum
                // centers, each center pk maps to itself.
                if (count.get() > columnNumber) {
                    IndexCluster cluster = IndexFactory.CreateCluster("KmeansCluster");
                    IndexMeta meta = new IndexMeta();
                    meta.set_meta(pipelineContext.getConfig().getDataType(), pipelineContext.getConfig().getDimension());
                    IndexParams params = new IndexParams();
                    ret = cluster.init(meta, params);

                    if (ret != 0) {
                        throw new ProximaCEException(ret, "初始化聚类器失败");
                    }

                    // keys and features are filled in one pass of the holder iterator, so
                    // keys.get(i) and label i refer to the same center.
                    CompactIndexFeatures features = new CompactIndexFeatures(meta);
                    List<Long> keys = new ArrayList<>();
                    IndexHolder.Iterator it = holderWrapper.getIndexHolder().create_iterator();
                    while (it.is_valid()) {
                        keys.add(it.key());
                        features.emplace(it.data());
                        it.next();
                    }

                    ret = cluster.mount(features);
                    if (ret != 0) {
                        throw new ProximaCEException(ret, "加载数据失败");
                    }

                    // Asks for columnNumber groups. A nonzero return code from init, mount,
                    // cluster or label is thrown with that code.
                    cluster.suggest(columnNumber);
                    CentroidList centroids = new CentroidList();
                    IndexThreads threadPool = new SingleQueueIndexThreads();
                    ret = cluster.cluster(threadPool, centroids);

                    if (ret != 0) {
                        throw new ProximaCEException(ret, "k-means聚类失败");
                    }


                    // Holds one label per mounted feature; for example, 300 centers with columnNum
                    // 64 give 300 entries, each center pk mapped to its group label.
                    IntPointer labels = new IntPointer(features.count());
                    ret = cluster.label(threadPool, centroids, labels);
                    
                   if (ret != 0) {
                        throw new ProximaCEException(ret, "k-means结果打标失败");
                    }

                    log.info("labels.capacity: {}.", labels.capacity());
                    Set<Integer> sets = new HashSet<>();
                    
                   for (int i = 0; i < labels.capacity(); i++) {
                        sets.add(labels.get(i));
                        partitionMap.put(keys.get(i), Long.valueOf(labels.get(i)));
                    }
                    // The label set shows how many distinct groups were actually assigned.
                    log.info("Actual partitions count: {}, partitions: {}", sets.size(), sets);

                } else {
                    IndexHolder.Iterator it = holderWrapper.getIndexHolder().create_iterator();
                    while (it.is_valid()) {
                        long key = it.key();
                        partitionMap.put(key, key);
                        it.next();
                    }
                }

                // The map is serialized with toString and stored as center_matrix.map beside
                // center_matrix.index.
                ClusterPartitionMap clusterPartitionMap = new ClusterPartitionMap();
                clusterPartitionMap.setPartitionMap(partitionMap);

                if(!pipelineContext.getConfig().isMock()) {
                    VolumeUtil.writeStringToVolume(clusterPartitionMap.toString(), "center_matrix.map", indexOutputFs); 
                }
                log.info("copy partition map to odps volume, content:{}", clusterPartitionMap);
            } finally {
                // Stops the keep-alive started in setup whether or not the build succeeded.
                odpsKeepLiveUtil.stop();
            }            
        }
    }

}
