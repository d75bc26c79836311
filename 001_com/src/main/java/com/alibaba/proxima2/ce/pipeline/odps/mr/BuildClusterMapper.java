/*
 * Assigns each input vector to a build partition by its nearest cluster center. setup downloads
 * the center index and the center-to-partition map from the center_matrix input volume and builds
 * a search flow over that index. map then searches each record's vector and emits a key of
 * partition id plus an integer primary key, with the vector bytes and string primary key as value.
 * In mock mode nothing is downloaded and an empty partition map is used.
 */
package com.alibaba.proxima2.ce.pipeline.odps.mr;

import com.alibaba.proxima2.ce.common.ClusterPartitionMap;
import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.utils.IndexFlowUtil;
import com.alibaba.proxima2.ce.utils.OdpsResourceUtil;
import com.alibaba.proxima2.ce.utils.PkUtil;
import com.alibaba.proxima2.ce.utils.ProximaUtil;
import com.alibaba.proxima2.ce.utils.VolumeUtil;
import com.alibaba.proxima2.core.IndexDocumentVector;
import com.alibaba.proxima2.core.IndexFlow;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.mapred.MapperBase;
import com.aliyun.odps.mapred.conf.JobConf;
import com.aliyun.odps.volume.FileSystem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildClusterMapper extends MapperBase {
    private static final Logger log = LoggerFactory.getLogger(BuildClusterMapper.class);

    FileSystem indexInputFs;

    Record outKey;
    Record outValue;

    PipelineContext pipelineContext;

    private Config config;

    long colNum;

    int dataType;

    int dimension;

    String vectorSeparator;

    IndexFlow flow;

    IndexFlowUtil flowUtil;

    ClusterPartitionMap clusterPartitionMap;

    PkUtil pkUtil;

    @Override
    public void setup(TaskContext context) throws IOException {
        indexInputFs = context.getInputVolumeFileSystem("center_matrix");
        outKey = context.createMapOutputKeyRecord();
        outValue = context.createMapOutputValueRecord();
        JobConf jobConf = context.getJobConf();

        log.info("BuildMapper pipelineContext:{}", jobConf.get("pipelineContext"));
        pipelineContext = PipelineContext.fromJson(jobConf.get("pipelineContext"));
        pipelineContext.prepareEnv();
        pipelineContext.loadPlugin(OdpsResourceUtil.getResourceFunction(context));
        config = pipelineContext.getConfig();
        colNum = pipelineContext.getConfig().getColumnNum();
        dataType = pipelineContext.getConfig().getDataType();
        dimension = pipelineContext.getConfig().getDimension();
        vectorSeparator = pipelineContext.getConfig().getVectorSeparator();
        // The index is staged in a local temp file because the flow is built from a local path; in
        // mock mode the file stays as created.
        String localPath = Files.createTempFile("proxima", ".centermatrixindex").toString();

        if (!config.isMock()) {
            VolumeUtil.downloadVolume(localPath, "center_matrix.index", indexInputFs);
            clusterPartitionMap = ClusterPartitionMap.fromJson(
                    VolumeUtil.readStringFromVolume("center_matrix.map", indexInputFs));
        } else {
            clusterPartitionMap = new ClusterPartitionMap();
        }
        flow = ProximaUtil.buildIndexFlow(localPath);
        flowUtil = new IndexFlowUtil(flow, dataType, dimension, 1);
    }

    @Override
    public void map(long key, Record record, TaskContext context) throws IOException {
        // The pk helper is built once, from the first record this task sees, and reused for all
        // later records.
        if (pkUtil == null) {
            pkUtil = new PkUtil(record);
        }

        ByteBuffer vector = pipelineContext.convertVector(record.getString("vector"));

        // nearest center decides the partition of this record
        IndexDocumentVector idv = flowUtil.search(vector);

        // Any result count other than exactly one aborts the task with SDK_ERROR, since the
        // partition is looked up from the single hit's key.
        if (idv.size() != 1) {
            throw new ProximaCEException(ErrorCode.SDK_ERROR,
                    String.format("meta索引检索结果不为1，返回:%d", idv.size()));
        }

        long instId = clusterPartitionMap.getPartitionByCenter(idv.get(0).key());

        outKey.set("instId", instId);
        // With an int64 primary key the key itself becomes tmpPk; otherwise the tmp_pk column,
        // which must already be present in the input, is used.
        if (pipelineContext.isPkInt64()) {
            outKey.set("tmpPk", pkUtil.getPkAsLong(record));
        } else {
            outKey.set("tmpPk", record.getBigint("tmp_pk"));
        }

        // The value carries raw vector bytes for the reducer, which emplaces them under tmpPk.
        outValue.set("vector", vector.array());
        outValue.set("pk", pkUtil.getPkAsString(record));

        context.write(outKey, outValue);
    }
}
