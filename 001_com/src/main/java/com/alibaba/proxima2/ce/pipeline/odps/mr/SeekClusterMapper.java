package com.alibaba.proxima2.ce.pipeline.odps.mr;

import com.alibaba.proxima2.ce.common.ClusterPartitionMap;
import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.utils.IndexFlowUtil;
import com.alibaba.proxima2.ce.utils.OdpsKeepLiveUtil;
import com.alibaba.proxima2.ce.utils.OdpsResourceUtil;
import com.alibaba.proxima2.ce.utils.PkUtil;
import com.alibaba.proxima2.ce.utils.ProximaUtil;
import com.alibaba.proxima2.ce.utils.VolumeUtil;
import com.alibaba.proxima2.core.IndexDocument;
import com.alibaba.proxima2.core.IndexDocumentVector;
import com.alibaba.proxima2.core.IndexFlow;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.mapred.Mapper;
import com.aliyun.odps.mapred.MapperBase;
import com.aliyun.odps.mapred.conf.JobConf;
import com.aliyun.odps.volume.FileSystem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each query vector to the partitions whose cluster centers are nearest, keyed by instId and
 * pk, so the reducers only search the selected partitions.
 */
public class SeekClusterMapper extends MapperBase {
    private static final Logger log = LoggerFactory.getLogger(SeekClusterMapper.class);

    OdpsKeepLiveUtil odpsKeepLiveUtil;
    AtomicLong counter = new AtomicLong(0);

    FileSystem indexInputFs;
    Record outKey;
    Record outValue;

    PipelineContext pipelineContext;
    Config config;

    long colNum;
    long rowNum;
    int dataType;
    int dimension;
    String vectorSeparator;
    IndexFlow flow;
    IndexFlowUtil flowUtil;
    int flowTopN;
    ClusterPartitionMap clusterPartitionMap;
    long seekCount = 0;
    long totalPartitionCount = 0;
    PkUtil pkUtil;

    @Override
    public void setup(Mapper.TaskContext context) throws IOException {
        odpsKeepLiveUtil = new OdpsKeepLiveUtil(context);
        odpsKeepLiveUtil.start();
        indexInputFs = context.getInputVolumeFileSystem("center_matrix");
        outKey = context.createMapOutputKeyRecord();
        outValue = context.createMapOutputValueRecord();

        JobConf jobConf = context.getJobConf();
        log.info("SeekClusterMapper pipelineContext:{}", jobConf.get("pipelineContext"));
        pipelineContext = PipelineContext.fromJson(jobConf.get("pipelineContext"));
        pipelineContext.prepareEnv();
        pipelineContext.loadPlugin(OdpsResourceUtil.getResourceFunction(context));
        this.config = pipelineContext.getConfig();
        colNum = config.getColumnNum();
        rowNum = config.getRowNum();
        dataType = config.getDataType();
        dimension = config.getDimension();
        vectorSeparator = config.getVectorSeparator();

        // In mock mode nothing is downloaded, so the flow is built from this empty temp file and
        // the partition map is empty.
        String localPath = Files.createTempFile("proxima", ".centermatrixindex").toString();
        if (!config.isMock()) {
            VolumeUtil.downloadVolume(localPath, "center_matrix.index", indexInputFs);
            clusterPartitionMap = ClusterPartitionMap.fromJson(VolumeUtil.readStringFromVolume("center_matrix.map", indexInputFs));
        } else {
            clusterPartitionMap = new ClusterPartitionMap();
        }
        log.info("clusterPartitionMap: {}", clusterPartitionMap);
        this.flow = ProximaUtil.buildIndexFlow(localPath);
        int centerMatrixNum = clusterPartitionMap.getPartitionMap().size();
        flowTopN = (int) (centerMatrixNum * config.getKmeansClusterSeekRatio());
        // The ratio may round down to 0 or exceed the number of centers, so the result is clamped
        // to at least 1 and at most centerMatrixNum; e.g. 50 centers at ratio 0.1 give 5, at ratio
        // 0.001 give 1.
        flowTopN = Math.max(Math.min(flowTopN, centerMatrixNum), 1);
        log.info("flowTopN: {}", flowTopN);
        flowUtil = new IndexFlowUtil(flow, dataType, dimension, flowTopN);
    }

    @Override
    public void map(long key, Record record, Mapper.TaskContext context) throws IOException {
        // Built lazily from the first record because the primary key layout is read from a record,
        // which setup does not have.
        if (pkUtil == null) {
            pkUtil = new PkUtil(record);
        }
        // The count feeds the row choice, so it must be taken before any output for this record.
        long count = counter.getAndIncrement();
        ByteBuffer vector = pipelineContext.convertVector(record.getString("vector"));
        // The same value record is reused for every write of this record, so the vector is set
        // once before the partition loop.
        outValue.set("vector", vector.array());
        IndexDocumentVector idv = flowUtil.search(vector);
        // A set, because several nearest centers can map to the same partition and each partition
        // must receive the record only once.
        Set<Long> partitionSets = new HashSet<>();
        for (long i = 0; i < idv.size(); i++) {
            IndexDocument d = idv.get(i);
            partitionSets.add(clusterPartitionMap.getPartitionByCenter(d.key()));
        }
        // Records are spread over rows round-robin by arrival order within this task; instId = row
        // * colNum + partition, so with colNum 4 the 6th record (count 5) and rowNum 2 sends
        // partition 3 to instId 7.
        long row = count % rowNum;
        String pk = pkUtil.getPkAsString(record);
        for (long partition : partitionSets) {
            outKey.set("instId", row * colNum + partition);
            outKey.set("pk", pk);
            context.write(outKey, outValue);
        }
        seekCount++;
        totalPartitionCount += partitionSets.size();
        if (config.isDebug()) {
            log.info("pk {} map to {} partitions: {}", record.get("pk"), partitionSets.size(), partitionSets);
        }
    }

    @Override
    public void cleanup(Mapper.TaskContext context) throws IOException {
        // Guards the average against division by zero when this task got no records.
        if (seekCount > 0) {
            log.info("seekCount: {} Average seek partition count: {}", seekCount, (double) totalPartitionCount / seekCount);
        }
        odpsKeepLiveUtil.stop();
    }
}
