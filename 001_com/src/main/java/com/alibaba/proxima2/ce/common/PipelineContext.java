/*
 * Holds the mutable state a pipeline job carries between workers: the Config, doc and query
 * counts, category details, per-worker latencies and measured recall. The job-mode predicates read
 * the configured mode to decide which stages run. The whole object round-trips through fastjson
 * via the getters and setters Lombok generates, and toString, fromJson and deepCopy build on that.
 * prepareEnv and loadPlugin set up the native index library's log level and plugins from config.
 * formatToPrint and showWorkerLatency write the collected state to standard output.
 */
package com.alibaba.proxima2.ce.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.proxima2.ce.pipeline.WorkerType;
import com.alibaba.proxima2.ce.utils.LoggerUtil;
import com.alibaba.proxima2.ce.utils.ProximaUtil;
import com.alibaba.proxima2.ce.utils.VectorConvert;
import com.alibaba.proxima2.core.IndexFactory;
import com.alibaba.proxima2.core.IndexLogger;
import com.alibaba.proxima2.core.IndexLoggerBroker;
import com.alibaba.proxima2.core.IndexMeasure;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import lombok.Data;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class PipelineContext {
    private final static Logger log = LoggerFactory.getLogger(PipelineContext.class);
    private Config config;
    TmpTableInfo tmpTableInfo;
    long docCount;
    long queryCount;
    SerializableMap docSplitCountInfo;
    int maxTopn;
    String accessId;
    String category;
    int categoryTimesNum = 16;
    Set<Long> bigCategorySet = new HashSet<>();
    //各个worker的耗时
    Map<WorkerType, Long> workerLatencyMap = new LinkedHashMap<>();
    //小类目处理是否成功
    boolean categorySuccess = false;
    // 召回率
    Map<Integer, Double> actualRecall;

    /**
     * Builds a context with a default Config and prints its JSON form, showing the serialized
     * shape.
     */
    public static void main(String[] args) {
        PipelineContext c = new PipelineContext();
        Config cf = new Config();
        c.setConfig(cf);
        System.out.println(c.toString());
    }

    /**
     * deepCopy relies on this to rebuild a context from toString output.
     */
    public static PipelineContext fromJson(String json) {
        return JSON.parseObject(json, PipelineContext.class);
    }

    /**
     * The literal is on the left, so a null pk type gives false instead of throwing. Config itself
     * must be set.
     */
    public boolean isPkInt64() {
        return "int64".equalsIgnoreCase(config.getPkType());
    }

    /**
     * A blank mode means the full pipeline, so train, build and seek are all on. Otherwise each
     * stage is a substring test, e.g. "build:seek" gives needTrain false, needBuild true and
     * needSeek true.
     */
    public boolean needTrain() {
        String jobMode = config.getJobMode();
        return (StringUtils.isBlank(jobMode) || jobMode.contains("train"));
    }

    public boolean needBuild() {
        String jobMode = config.getJobMode();
        return (StringUtils.isBlank(jobMode) || jobMode.contains("build"));
    }

    public boolean needSeek() {
        String jobMode = config.getJobMode();
        return (StringUtils.isBlank(jobMode) || jobMode.contains("seek"));
    }

    /**
     * Recall is opt-in: unlike the other stages, a blank mode returns false here.
     */
    public boolean needRecall() {
        String jobMode = config.getJobMode();
        return (StringUtils.isNotBlank(jobMode) && jobMode.contains("recall"));
    }

    static {
        // Runs once, when the class is first loaded.
        LoggerUtil.enableJavacppDebug();
    }

    /**
     * Debug mode lowers both the native index logger and the Java-side log level. Otherwise only
     * the native logger is set to info.
     */
    public void prepareEnv() throws ProximaCEException {
        if (config.isDebug()) {
            IndexLoggerBroker.SetLevel(IndexLogger.LEVEL_DEBUG);
            LoggerUtil.changeLogLevelToDebug();
        } else {
            IndexLoggerBroker.SetLevel(IndexLogger.LEVEL_INFO);
        }
    }

    /**
     * fun maps each plugin name to a stream of that library's bytes. An empty plugin array returns
     * before any native call.
     */
    public void loadPlugin(Function<String, InputStream> fun) throws IOException {
        if (config.getPluginArray().length == 0) {
            return;
        }
        log.info("Load plugin...");
        IndexMeasure m = IndexFactory.CreateMeasure("SquaredEuclidean");
        log.debug("Measure is {}", m.isNull());

        for (String plugin : config.getPluginArray()) {
            log.info("Begin load {}", plugin);
            // ProximaUtil.loadPlugin takes a file path, so each stream is first written to a
            // uniquely named temp file with a .so suffix.
            Path tmpPath = Files.createTempFile("proxima", ".so");
            FileUtils.copyInputStreamToFile(fun.apply(plugin), tmpPath.toFile());
            ProximaUtil.loadPlugin(tmpPath.toString());
            Files.deleteIfExists(tmpPath);
            log.info("Finish load {}", plugin);
        }
    }

    /**
     * JSON output means logs and deepCopy share the same representation.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * Serializes and parses back, so the copy shares no maps, sets or Config instance with the
     * original.
     */
    public PipelineContext deepCopy() {
        return fromJson(this.toString());
    }

    /**
     * Returns the row count times the column count, e.g. "4" and "8" give 32. It returns 0 if
     * either is blank. Non-numeric text throws NumberFormatException.
     */
    public int getSmallCategorySeekJobReduceNum() {
        String categoryColumnNum = config.getCategoryColumnNum();
        String categoryRowNum = config.getCategoryRowNum();
        if (StringUtils.isBlank(categoryColumnNum) || StringUtils.isBlank(categoryRowNum)) {
            return 0;
        }
        return Integer.valueOf(categoryColumnNum) * Integer.valueOf(categoryRowNum);
    }

    public ByteBuffer convertVector(String vector) throws ProximaCEException {
        // Data type 1 combined with parseBinaryAsInt32 takes the int32 parser. Every other case
        // passes the data type to the generic converter.
        if (config.getDataType() == 1 && config.isParseBinaryAsInt32()) {
            return VectorConvert.convertInt32(this.getConfig().getDimension(), vector,
                    this.getConfig().getVectorSeparator()
            );
        } else {
            return VectorConvert.convert(this.getConfig().getDataType(), this.getConfig().getDimension(), vector,
                    this.getConfig().getVectorSeparator()
            );
        }
    }

    public void showWorkerLatency() {
        if (!workerLatencyMap.isEmpty()) {
            // A one-element array lets the lambda accumulate a sum, since it cannot reassign a
            // local. The division by 60 is integer division, so 150 seconds prints as 2 minutes.
            Long[] allRt = {0L};
            System.out.println("各个worker的耗时(单位:秒):");
            workerLatencyMap.forEach((workerType, latency) -> {
                allRt[0] += latency;
                System.out.printf("   %s:\t\t%s%n", workerType, latency);
            });
            System.out.printf("总耗时(单位:分钟):%s%n%n", allRt[0] / 60);
        }
    }

    public void formatToPrint() {
        if (config.isMock()) {
            System.out.println("mock模式!!!!!!!!!!!");
        }
        long rowNum = config.getRowNum();
        long columnNum = config.getColumnNum();
        if (config.isMultiCategory()) {
            System.out.printf("==========================  类目 %s  ============================%n",
                    StringUtils.isEmpty(category) ? "小类目" : category
            );
            // An empty category in multi-category mode takes rows and columns from the category
            // settings instead. parseLong throws if those settings are blank.
            if (StringUtils.isEmpty(category)) {
                rowNum = Long.parseLong(config.getCategoryRowNum());
                columnNum = Long.parseLong(config.getCategoryColumnNum());
            }
        }
        System.out.printf("向量检索  数据类型:%s , 向量维度:%s , 检索方式:%s , 计算方法:%s , 构建模式:%s%n",
                config.getDataType(), config.getDimension(), config.getAlgoModel(), config.getMeasureName(),
                config.getJobMode()
        );

        System.out.printf("doc表信息 " + "表名: %s , 分区:%s , doc数量:%s , 向量分隔符:%s%n",
                config.getDocTable(), config.getDocTablePartition(), docCount, config.getVectorSeparator()
        );
        System.out.printf("query表信息 " + "表名: %s , 分区:%s , query数量:%s , 向量分隔符:%s%n",
                config.getQueryTable(), config.getQueryTablePartition(), queryCount, config.getVectorSeparator()
        );
        System.out.printf("输出表信息 " + "表名: %s , 分区:%s%n", config.getOutputTable(), config.getOutputTablePartition()
        );
        // The guard avoids division by zero: 1000 docs over 4 columns gives 250, and 0 columns
        // prints 0.
        System.out.printf("行列信息  行数: %s , 列数:%s , 每列索引doc数量:%s%n",
                rowNum, columnNum, columnNum > 0 ? docCount / columnNum : 0);
        System.out.printf("是否清除Volume索引:%s%n%n", config.isCleanBuildVolume());
        showWorkerLatency();
        if (actualRecall != null) {
            System.out.println("实际召回率");
            actualRecall.forEach((k, v) -> System.out.printf("    Recall@%s:\t%s\n", k, v));
            // A note is added when a converter is set, since recall was then computed on converted
            // data.
            if (StringUtils.isNotEmpty(config.getConverterName())) {
                System.out.printf(
                        "注意：转换器为%s，会使用转换后的数据计算召回，跟直接用原始数据计算的召回可能有偏差\n",
                        config.getConverterName()
                );
            }
        }
    }
}
