/*
 * Turns the program's command-line arguments into a PipelineContext holding a Config, then
 * validates that Config and prepares the external storage and table checks the job relies on.
 * parse runs the stages in a fixed order, and each stage reads or updates the same Config through
 * the shared context. Option reading comes first. Value and format checks follow, which also build
 * the ODPS parameter map. Then the vector separator is normalised, the external volume is checked
 * or created, the tables are checked against ODPS, and the cluster-sharding settings are
 * validated. Mock mode skips the stages that contact ODPS.
 */
package com.alibaba.proxima2.ce.utils;

import com.alibaba.proxima2.ce.common.AlgoModelEnum;
import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.Constants;
import com.alibaba.proxima2.ce.common.DataType;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.JobMode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.core.IndexFactory;
import com.alibaba.proxima2.core.IndexVersion;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Volume;
import com.aliyun.odps.Volumes;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.mapred.conf.SessionState;

import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置解析类
 **/
public class ConfigParser {

  private static final Logger log = LoggerFactory.getLogger(ConfigParser.class);

  /**
   * 用户配置解析入口函数
   */
  public static PipelineContext parse(String[] args) throws ProximaCEException, OdpsException {
    // Builds the context and its Config from the raw arguments; every later stage reads that
    // Config, so this call has to run first.
    PipelineContext context = commandLineParserProcess(args);
    // configCheck ends by calling config.setOdpsParams(), and checkTableInfo later hands
    // config.getOdpsParams() to OdpsUtil, so this validation must come before the table check.
    configCheck(context);
    vectorSeparatorProcess(context);
    // Sets the project name and, in some cases, the access id on the context before the tables are
    // checked.
    externalVolumeProcess(context);
    checkTableInfo(context);
    // Runs last and returns at once unless sharding_mode is something other than hash.
    checkKmeansInfo(context);

    return context;
  }

  /**
   * 解析用户自定义参数并初始化上下文信息
   */
  private static PipelineContext commandLineParserProcess(String[] args) throws ProximaCEException {
    // Options marked required() make DefaultParser.parse throw a ParseException when they are
    // absent, and the catch below turns that into PARAMETER_MISSED. The options declared with
    // hasArg false (help and brute_force_search) are presence-only flags.
    Options options = new Options();

    options.addOption("h", "help", false, "help opt")
        .addOption((Option.builder("doc_table").hasArg().desc("odps doc 表").required()).build())
        .addOption(
            (Option.builder("doc_table_partition").hasArg().desc("odps doc 表分区").required())
                .build())
        .addOption((Option.builder("query_table").hasArg().desc("odps query 表").required())
            .build())
        .addOption(
            (Option.builder("query_table_partition").hasArg().desc("odps query 表分区").required())
                .build())
        .addOption((Option.builder("output_table").hasArg().desc("odps output 表").required())
            .build())
        .addOption(
            (Option.builder("output_table_partition").hasArg().desc("odps output 表分区").required())
                .build())
        .addOption((Option.builder("data_type").hasArg().desc("向量数据类型").required().build()))
        .addOption((Option.builder("dimension").hasArg().desc("向量维度").required().build()))
        .addOption("binary_to_int", true,
            "用否用 int32 来表示 binary 数据，该参数只对binary类型的数据有效，其它参数不支持")
        .addOption("clean_build_volume", true, "是否删除索引，默认在 seek job 执行之后删除")
        .addOption("topk", true, "召回相似的结果个数，可以指定多个值 10,20,30，"
            + "最终结果表召回的结果个数取最大值")
        .addOption("threshold_score", true, "检索结果分数过滤阈值")
        .addOption("job_mode", true, "支持的任务模式，默认为 train:build:seek")
        .addOption("algo_model", true, "索引构建方法，默认为 hnsw")
        .addOption("column_num", true, "构建索引的列数，默认为0")
        .addOption("row_num", true, "检索查询的行数，默认为0")
        .addOption("vector_separator", true, "向量的分隔符，可以指定波浪号之外的其他分隔符，" +
            "支持空格，空格为 blank")
        .addOption("mock", true, "是否mock数据，用于后端开发验证，对用户透明，默认关闭")
        .addOption("debug", true, "是否开启debug，打印额外debug信息，默认关闭")
        .addOption("pk_type", true, "输入表的 pk 列数据是否为 int64 类型，默认为空")
        .addOption("owner_id", true, "用户6位数的内网工号")
        .addOption("category_row_num", true, "按类目查询时，小类目(doc数小于100万) 查询索引的行数，"
            + "默认为0")
        .addOption("query_multi_label", true, "单个 query 是否有多个category")
        .addOption("category_col_num", true, "按类目查询时，小类目(doc数小于100万) 构建索引的列数，"
            + "默认为0")
        .addOption("category_thread_num", true, "按类目查询时，设置处理大类目任务的并发度")
        .addOption("query_category_num", true, "")
        .addOption("builder_params", true, "索引构建的参数，默认指定 ef 值为 400")
        .addOption("searcher_params", true, "索引查询的参数，默认指定 ef 值为 200")
        .addOption("converter", true, "指定索引构建的 converter 名称")
        .addOption("converter_params", true, "指定 converter 参数，默认为空")
        .addOption("distance_method", true, "特征距离计算公式，默认 squared_euclidean")
        .addOption("measure_params", true, "指定距离相关参数，默认为空")
        .addOption("user_plugin", true, "指明自定义距离插件名称")
        .addOption("sharding_mode", true, "指定索引分片模式，cluster 或 hash，默认 hash")
        .addOption("category_threshold", true, "确定大类目小类目的阈值")
        .addOption("kmeans_resource_name", true, "kmeans聚类中心点资源名称，需要和-resource中的table资源名保持一致")
        .addOption("kmeans_sample_ratio", true, "kmeans聚类采样率")
        .addOption("kmeans_iter_num", true, "kmeans聚类迭代次数")
        .addOption("kmeans_cluster_num", true, "kmeans聚类个数")
        .addOption("kmeans_seek_ratio", true, "kmeans seek比例")
        .addOption("kmeans_init_center_method", true, "kmeans聚类中心点初始化方法")
        .addOption("brute_force_search", false, "是否做暴力查找，内部参数")
        .addOption("kmeans_worker_num", true, "kmeans聚类worker实例个数")
        .addOption("tunnel_endpoint", true, "指定跨网络访问时的 tunnel endpoint")
        .addOption("memory_load", true, "是否用纯内存模式加载索引")
        .addOption("mapper_split_size", true, "设置MR任务 sql.mapper.split.size 参数大小，单位M")
        .addOption("odps_task_priority", true, "设置odps任务(sql、MR、Graph)的优先级，[0-9]，数字越小优先级越高")
        .addOption("oss_access_id", true, "创建 volume on oss 时需要指定的 oss 账号的 access id")
        .addOption("oss_access_key", true, "创建 volume on oss 时需要指定的 oss 账号的 access key")
        .addOption("oss_endpoint", true, "创建 volume on oss 时需要指定的 oss 账号的 endpoint")
        .addOption("oss_bucket", true, "创建 volume on oss 时需要指定的 oss 账号的 bucket")
        .addOption("oss_role_arn", true, "创建 volume on oss 时需要指定的阿里云 role arn")
        .addOption("external_volume_name", true, "用户提前创建好的 external volume 名称（on oss）");

    CommandLineParser parser = new DefaultParser();
    try {
      // Runs a help-only parse before the full parse, so that -h can print usage even though the
      // required options are missing; the full parse would otherwise throw first.
      checkForHelp(options, args);
      CommandLine commandLine = parser.parse(options, args);
      PipelineContext context = new PipelineContext();
      context.setConfig(new Config());
      Config config = context.getConfig();

      // The "" defaults on the required options cannot be reached once parse has succeeded,
      // because parse rejects any command line that lacks them.
      config.setDocTable(commandLine.getOptionValue("doc_table", ""));
      config.setDocTablePartition(commandLine.getOptionValue("doc_table_partition", ""));
      config.setQueryTable(commandLine.getOptionValue("query_table", ""));
      config.setQueryTablePartition(commandLine.getOptionValue("query_table_partition", ""));
      config.setOutputTable(commandLine.getOptionValue("output_table", ""));
      config.setOutputTablePartition(commandLine.getOptionValue("output_table_partition", ""));
      // Stores the numeric code that DataType.dataTypeConvert maps the text to; configCheck later
      // rejects a code that is not in DataType.getTypeMap().
      config.setDataType(DataType.dataTypeConvert(commandLine.getOptionValue("data_type", "")));
      config.setParseBinaryAsInt32(Boolean
          .parseBoolean(commandLine.getOptionValue("binary_to_int", "false")));
      // Integer.parseInt throws NumberFormatException on text like "12a", and the catch at the end
      // maps it to PARAMETER_FORMAT_ERROR. The same mapping applies to every parseInt, parseLong
      // and parseFloat call in this block.
      config.setDimension(Integer.parseInt(commandLine.getOptionValue("dimension", "0")));
      // The kernel version is recorded and logged only when ProximaUtil reports the native kernel
      // as loaded; otherwise it stays at the Config default.
      if (ProximaUtil.KERNEL_LOADED) {
        config.setProximaVersion(IndexVersion.String().getString());
        log.info("Proxima内核版本为 {}, 详情如下:\n{}",
            config.getProximaVersion(),
            IndexVersion.Details().getString());
      }
      // Boolean.parseBoolean gives false for any text other than a case-insensitive "true", so a
      // typo such as "yes" disables the cleanup.
      config.setCleanBuildVolume(Boolean
          .parseBoolean(commandLine.getOptionValue("clean_build_volume", String.valueOf(true))));
      // topk stays as the raw comma-separated string, which checkTopk validates later.
      config.setTopk(commandLine.getOptionValue("topk", String.valueOf(Constants.TOPK)));
      // maxTopn is derived right away, for example "10,20,30" gives 30. A non-numeric entry
      // therefore fails here with NumberFormatException, before checkTopk ever runs.
      context.setMaxTopn(getMaxTopN(config.getTopk()));
      config.setThresholdScoreString(commandLine.getOptionValue("threshold_score", ""));
      config.setJobMode(commandLine.getOptionValue("job_mode", "train:build:seek"));
      AlgoModelEnum modelEnum = AlgoModelEnum
          .get(commandLine.getOptionValue("algo_model", "hnsw"));
      config.setAlgoModel(modelEnum);
      // The default builder JSON sets efconstruction to 400, and the default searcher JSON below
      // sets ef to 200.
      config.setBuilderParams(commandLine.getOptionValue("builder_params",
          "{\"proxima.hnsw.builder.efconstruction\":400}"));
      config.setSearcherParams(commandLine.getOptionValue("searcher_params",
          "{\"proxima.hnsw.searcher.ef\":200}"));
      config.setConverterName(commandLine.getOptionValue("converter", ""));
      config.setConverterParams(commandLine.getOptionValue("converter_params", ""));

      // MeasureConvert translates the user's distance name into the measure name that
      // checkProximaNames and checkKmeansInfo compare against.
      config.setMeasureName(MeasureConvert.getMeasure(commandLine.getOptionValue("distance_method",
          "squared_euclidean")));
      config.setMeasureParams(commandLine.getOptionValue("measure_params", ""));
      config.setColumnNum(Long.parseLong(commandLine.getOptionValue("column_num", "0")));
      config.setRowNum(Long.parseLong(commandLine.getOptionValue("row_num", "0")));
      // The default separator is "~". The value "blank" and the characters that need escaping are
      // rewritten later by vectorSeparatorProcess, after configCheck.
      config.setVectorSeparator(commandLine.getOptionValue("vector_separator", "~"));
      config.setMock(Boolean.parseBoolean(commandLine.getOptionValue("mock", "false")));
      config.setDebug(Boolean.parseBoolean(commandLine.getOptionValue("debug", "false")));
      config.setPkType(commandLine.getOptionValue("pk_type", ""));
      config.setOwnerId(commandLine.getOptionValue("owner_id", ""));

      //按类目查询的相关参数，默认不开启按类目查询
      config.setMultiCategory(false);
      // The category row and column counts are kept as strings, default "", which checkNumeric
      // lets through because blank values are skipped.
      config.setCategoryRowNum(commandLine.getOptionValue("category_row_num", ""));
      config.setCategoryColumnNum(commandLine.getOptionValue("category_col_num", ""));
      config.setQueryMultiLabel(Boolean.parseBoolean(commandLine.getOptionValue("query_multi_label", "false")));
      config.setQueryCategoryNum(Integer.parseInt(commandLine.getOptionValue("query_category_num", "0")));
      config.setCategoryThreadsNum(Integer.parseInt(commandLine.getOptionValue("category_thread_num", String.valueOf(Constants.CATEGORY_THREAD_NUM))));
      config.setTunnelEndpoint(commandLine.getOptionValue("tunnel_endpoint", ""));
      config.setMemoryLoad(Boolean.parseBoolean(commandLine.getOptionValue("memory_load", "false")));
      // The split size is in megabytes, default 128, and is logged so the value actually used
      // shows in the job output.
      config.setMapperSplitSize(Integer
          .parseInt(commandLine.getOptionValue("mapper_split_size", "128")));
      log.info("odps.stage.mapper.split.size: {}M", config.getMapperSplitSize());
      // -1 stands for an unspecified priority; configCheck accepts -1 or any value from 0 to 9.
      config.setOdpsTaskPriority(Integer
          .parseInt(commandLine.getOptionValue("odps_task_priority", "-1")));

      // user_plugin is a comma-separated list, so "a,b" becomes two entries. The plugin array is
      // set only when the option is non-empty, and a non-empty array makes checkProximaNames skip
      // its name checks.
      String pluginList = commandLine.getOptionValue("user_plugin", "");
      if (StringUtils.isNotEmpty(pluginList)) {
        config.setPluginArray(pluginList.split(","));
      }

      // With the default "hash", checkKmeansInfo returns without checking any kmeans setting.
      config.setShardingMode(commandLine.getOptionValue("sharding_mode", "hash"));
      config.setCategoryThreshold(Long
          .parseLong(commandLine.getOptionValue("category_threshold", Constants.DEFAULT_CATEGORY_THRESHOLD)));

      // kmeans_resource_name and kmeans_init_center_method have no default, so Config receives
      // null when they are absent.
      config.setKmeansCenterResourceTableStr(commandLine.getOptionValue("kmeans_resource_name"));
      config.setKmeansSampleRatio(Float.parseFloat(commandLine.getOptionValue("kmeans_sample_ratio",
              String.valueOf(Constants.KMEANS_SAMPLE_RATIO))));
      config.setKmeansIterNum(Integer.parseInt(commandLine.getOptionValue("kmeans_iter_num",
              String.valueOf(Constants.KMEANS_ITER_NUM))));
      config.setKmeansClusterNumber(Integer.parseInt(commandLine.getOptionValue("kmeans_cluster_num",
              Constants.KMEANS_CLUSTER_NUMBER)));
      config.setKmeansClusterSeekRatio(Float.parseFloat(commandLine.getOptionValue("kmeans_seek_ratio",
              "0.1")));
      config.setKmeansInitCenterMethod(commandLine.getOptionValue("kmeans_init_center_method"));
      // A presence-only flag: giving -brute_force_search sets it to true, and leaving it out keeps
      // the Config default.
      if (commandLine.hasOption("brute_force_search")) {
        config.setSearchWithBruteForce(true);
      }
      config.setKmeansWorkerNum(Integer.parseInt(
          commandLine.getOptionValue("kmeans_worker_num", "0")));

      // None of the OSS options has a default, so absent ones are stored as null.
      // checkExternalVolume uses isBlank, which treats null and empty alike.
      config.setOssAccessId(commandLine.getOptionValue("oss_access_id"));
      config.setOssAccessKey(commandLine.getOptionValue("oss_access_key"));
      config.setOssEndpoint(commandLine.getOptionValue("oss_endpoint"));
      config.setOssBucket(commandLine.getOptionValue("oss_bucket"));
      config.setOssRoleArn(commandLine.getOptionValue("oss_role_arn"));
      config.setExternalVolumeName(commandLine.getOptionValue("external_volume_name"));


      return context;
    } catch (ParseException e) {
      // Covers a missing required option or an unrecognised option.
      throw new ProximaCEException(ErrorCode.PARAMETER_MISSED, e.getMessage());
    } catch (NumberFormatException e) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR, e.getMessage());
    }
  }

  /**
   * 针对help参数，关闭其他参数不能为空的限制
   */
  private static void checkForHelp(Options options, String[] args) {
    // Only -h/--help is known to this parser, so any other option makes DefaultParser throw, and
    // the method returns so the full parse can go ahead.
    Options helpOptions = new Options();
    helpOptions.addOption("h", "help", false, "help opt");
    // 解析
    CommandLineParser parser = new DefaultParser();
    try {
      parser.parse(helpOptions, args);
    } catch (ParseException e) {
      return;
    }
    // Options.hasOption tests whether "h" is defined in helpOptions, which it always is here.
    // Reaching this line therefore means the arguments held only help flags or non-option tokens,
    // and usage is printed.
    if (helpOptions.hasOption("h")) {
      showHelpAndExit(options);
    }
  }

  /**
   * 打印命令帮助
   */
  private static void showHelpAndExit(Options options) {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp("com.alibaba.proxima2.ce.ProximaCERunner", options);
    // Exits the JVM with status 0, so parse never returns a context after help is shown.
    System.exit(0);
  }

  /**
   * 处理向量分隔符信息
   */
  private static void vectorSeparatorProcess(PipelineContext context) {
    // Two rewrites are applied in order. A case-insensitive "blank" becomes a single space. Then
    // "*", "|" or "+" gets a backslash prefix, for example "|" becomes backslash-pipe, which makes
    // the character literal in regular-expression syntax. A space produced by the first step is
    // left alone by the second.
    Config config = context.getConfig();
    if (StringUtils.equalsIgnoreCase(config.getVectorSeparator(), "blank")) {
      config.setVectorSeparator(" ");
    }
    // 如果是 *, |, +等作为向量分隔符，则在前面加反斜杠转义
    if (StringUtils.equalsAnyIgnoreCase(config.getVectorSeparator(), "*", "|", "+")) {
      config.setVectorSeparator("\\" + config.getVectorSeparator());
    }
  }

  /**
   * 检查类目映射表、doc表、query表以及输出表信息是否正常
   */
  private static void checkTableInfo(PipelineContext context) throws ProximaCEException {
    // Skipped in mock mode. Otherwise OdpsUtil is built from the ODPS parameter map set in
    // configCheck, and the category setup, doc table, query table and output table are checked in
    // turn. Doc and query tables go through the same check, with the pk-int64 flag taken from the
    // context.
    Config config = context.getConfig();
    if (config.isMock()) {
      log.info("mock 模式, checkTableInfo pass.");
      return;
    }
    OdpsUtil odpsUtil = new OdpsUtil(config.getOdpsParams().getMemberMap());
    odpsUtil.checkCategory(context);
    odpsUtil.checkDocQueryTable(config.getDocTable(), config.isMultiCategory(), context.isPkInt64());
    odpsUtil.checkDocQueryTable(config.getQueryTable(), config.isMultiCategory(), context.isPkInt64());
    odpsUtil.checkOutputTable(config.getOutputTable(), config.isMultiCategory());
  }

  /**
   * 创建volume，或者获取已有的volume
   */
  private static void volumeProcess(PipelineContext context)
      throws ProximaCEException, OdpsException {
    // Skipped in mock mode. It records the session's default project on the Config. It stores the
    // account's access id on the context only when the project name ends in "_dev" and the account
    // is an AliyunAccount. It then reuses the volume named by VolumeUtil.getVolumeName, or creates
    // it as Volume.Type.OLD.
    if (context.getConfig().isMock()) {
      log.info("mock 模式, volumeProcess pass.");
      return;
    }
    Odps odps = SessionState.get().getOdps();
    context.getConfig().setProjectName(odps.getDefaultProject());
    if (odps.getDefaultProject().endsWith("_dev") && (odps.getAccount() instanceof AliyunAccount)) {
      context.setAccessId(((AliyunAccount) odps.getAccount()).getAccessId());
    }
    Volumes volumes = odps.volumes();
    String volumeName = VolumeUtil.getVolumeName(context);
    if (volumes.exists(volumeName)) {
      log.info("volume name {} is exists.", volumeName);
    } else {
      log.info("create volume name {} start ......", volumeName);
      volumes.create(volumeName, "创建proxima Volume", Volume.Type.OLD);
      log.info("create volume name {} end ......", volumeName);
    }
  }

  /**
   * 创建 external volume on oss，或获取用户已创建好的 external volume on oss
   *
   * @throws ProximaCEException  用户指定的 volume 不存在，直接抛异常
   * @throws OdpsException       创建 volume 异常
   */
  private static void externalVolumeProcess(PipelineContext context) throws ProximaCEException, OdpsException {
    // Sets the project name and the "_dev" access id exactly as volumeProcess does; both are on
    // the context before any volume name is derived from it.
    Config config = context.getConfig();
    if (config.isMock()) {
      log.info("mock 模式, volumeProcess pass.");
      return;
    }
    Odps odps = SessionState.get().getOdps();
    config.setProjectName(odps.getDefaultProject());
    if (odps.getDefaultProject().endsWith("_dev") && (odps.getAccount() instanceof AliyunAccount)) {
      context.setAccessId(((AliyunAccount) odps.getAccount()).getAccessId());
    }
    Volumes volumes = odps.volumes();

    // 如果 external volume name 用户输入非空，直接获取检查
    if (!StringUtils.isBlank(config.getExternalVolumeName())) {
      // A user-named volume is only looked up, never created; if it does not exist,
      // PARAMETER_FORMAT_ERROR stops the pipeline.
      String volumeName = config.getExternalVolumeName();
      if (!volumes.exists(volumeName)) {
        throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
            String.format("user input external volume %s is not existed.", volumeName));
      } else {
        log.info("external volume name {} is existed.", volumeName);
      }
    } else { // 用户输入为空，则默认创建 external volume on oss
      // With no user-named volume, the name is derived from the context and the volume is created
      // on OSS only when it does not already exist, so reruns reuse it.
      String volumeName = VolumeUtil.getVolumeName(context);
      if (volumes.exists(volumeName)) {
        log.info("external volume name {} is existed.", volumeName);
      } else {
        log.info("start to create external volume name {}......", volumeName);
        VolumeUtil.createExternalVolume(context, volumeName, "创建 proxima external volume on oss");
        log.info("finish to create external volume name {}......", volumeName);
      }
    }
  }

  /**
   * 用户配置校验，主要校验字段是否非空，以及字段格式是否合规
   */
  private static void configCheck(PipelineContext context) throws ProximaCEException {
    Config config = context.getConfig();

    checkNull("doc_table", config.getDocTable());
    checkNull("doc_table_partition", config.getDocTablePartition());
    checkNull("query_table", config.getQueryTable());
    checkNull("query_table_partition", config.getQueryTablePartition());
    checkNull("output_table", config.getOutputTable());
    checkNull("output_table_partition", config.getOutputTablePartition());

    // String.valueOf of the numeric type code is never blank, so the real validation is the
    // type-map membership test that follows.
    checkNull("data_type", String.valueOf(config.getDataType()));
    if (!DataType.getTypeMap().containsValue(config.getDataType())) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
          String.format("type %d is not supported.", config.getDataType()));
    }
    checkNull("dimension", String.valueOf(config.getDimension()));
    // The dimension is an int, so a negative value becomes text such as "-8", which isNumeric
    // rejects.
    checkNumeric("dimension", String.valueOf(config.getDimension()));

    // binary 类型的数据维度必须是32的倍数
    if (config.getDataType() == 1
        || config.getDataType() == 2) {
      // For the two binary type codes, the dimension must be a multiple of 32. For example, 100
      // leaves remainder 4 and is rejected, while 128 passes.
      int dim = config.getDimension();
      if (dim % 32 > 0) {
        throw new ProximaCEException(
            ErrorCode.PARAMETER_FORMAT_ERROR,
            String.format("数据类型是binary时,向量维度dimension:{%s}必须是32的倍数. ", dim));
      }
    }

    // job mode 配置需要符合规则
    JobMode.checkJobMode(config.getJobMode());

    // Plugin names can only be looked up in IndexFactory when the native kernel is loaded, so the
    // check is skipped otherwise.
    if (ProximaUtil.KERNEL_LOADED) {
      checkProximaNames(config);
    }

    // isNumeric accepts digits only, so a negative row_num or column_num fails here, while 0
    // passes.
    checkNumeric("row_num", String.valueOf(config.getRowNum()));
    checkNumeric("column_num", String.valueOf(config.getColumnNum()));

    checkNumeric("category_row_num", String.valueOf(config.getCategoryRowNum()));
    checkNumeric("category_col_num", String.valueOf(config.getCategoryColumnNum()));
    checkNumeric("category_thread_num", String.valueOf(config.getCategoryThreadsNum()));

    checkTopk(config.getTopk());

    // owner_id may be omitted (blank passes), but if given it must contain digits only.
    checkNumeric("owner_id", config.getOwnerId());

    // 检查内核相关参数是否全部能解析
    if (ProximaUtil.KERNEL_LOADED) {
      // Every kernel parameter string goes through ProximaUtil.parseParams during configuration,
      // including the dumper parameters, which have no command-line option in this parser.
      for (String param : Arrays.asList(
          config.getBuilderParams(),
          config.getSearcherParams(),
          config.getConverterParams(),
          config.getMeasureParams(),
          config.getDumperParams()
      )) {
        ProximaUtil.parseParams(param);
      }
    }

    // -1 表示未指定优先级
    if (config.getOdpsTaskPriority() != -1
        && (config.getOdpsTaskPriority() < 0 || config.getOdpsTaskPriority() > 9)) {
      // For example, 10 or -2 is rejected, while -1 skips this check entirely.
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
          String.format("wrong odps_task_priority value %d, it should be in [0-9].",
              config.getOdpsTaskPriority()));
    }
    // Builds the ODPS parameter map that checkTableInfo later passes to OdpsUtil.
    config.setOdpsParams();

    checkExternalVolume(config);
  }

  /**
   * 检查 builder、searcher、measure 等名称是否为proxima内核支持的插件
   */
  private static void checkProximaNames(Config config) throws ProximaCEException {
    // A non-empty plugin list turns off every name check below.
    if (config.getPluginArray().length != 0) {
      // 指定了自定义插件时不做校验
      return;
    }

    // Builder, searcher and measure names are always checked. Converter and dumper names are
    // checked only when non-empty, since both are optional.
    if (!IndexFactory.HasBuilder(config.getBuilderName())) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
          "Builder不支持:" + config.getBuilderName());
    }
    if (!IndexFactory.HasSearcher(config.getSearcherName())) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
          "Searcher不支持:" + config.getSearcherName());
    }
    if (!IndexFactory.HasMeasure(config.getMeasureName())) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
          "Measure不支持:" + config.getMeasureName());
    }

    if (StringUtils.isNotEmpty(config.getConverterName())
        && !IndexFactory.HasConverter(config.getConverterName())) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
          "Converter不支持:" + config.getConverterName());
    }

    if (StringUtils.isNotEmpty(config.getDumperName())
        && !IndexFactory.HasDumper(config.getDumperName())) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
          "Dumper不支持:" + config.getDumperName());
    }
  }

  /**
   * 校验topk配置
   */
  private static void checkTopk(String topk) throws ProximaCEException {
    // Each comma-separated entry must be digits only, so "10, 20" fails on " 20" because of the
    // space.
    String[] topnList = topk.split(",");
    for (String topn : topnList) {
      checkNumeric("topk", topn);
    }
  }

  /**
   * Validates the settings used when sharding_mode is anything other than hash. Mock mode and hash
   * mode both return early. Otherwise multi-category search is refused, the measure must be
   * Euclidean, SquaredEuclidean or Hamming, and both ratios must lie in (0, 1]. For example, 0.1
   * and 1.0 pass, while 0 or 1.5 fail. Because of the else-if, only the first bad ratio is
   * reported.
   */
  private static void checkKmeansInfo(PipelineContext context) throws ProximaCEException {
    Config config = context.getConfig();
    if (config.isMock()) {
      log.info("mock 模式, checkTableInfo pass.");
      return;
    }
    if ("hash".equalsIgnoreCase(config.getShardingMode())) {
      return;
    }

    // 带类目检索不支持 cluster 分片
    if (config.isMultiCategory()) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
          "带类目检索不支持 ： SHARDING_MODE_CLUSTER");
    }

    String measureName = config.getMeasureName();
    if (!measureName.equals("Euclidean")
            && !measureName.equals("SquaredEuclidean")
            && !measureName.equals("Hamming")) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
          "除以下三种距离不支持（Euclidean|SquaredEuclidean|Hamming） ： SHARDING_MODE_CLUSTER");
    }

    float kmeansSampleRatio = config.getKmeansSampleRatio();
    float kmeansSeekRatio = config.getKmeansClusterSeekRatio();
    if (kmeansSampleRatio > 1.0 || kmeansSampleRatio <= 0.0) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
              String.format("kmeansSampleRatio %f params format error, recall 取值在0.0~1.0之间.",
                      kmeansSampleRatio));
    } else if (kmeansSeekRatio > 1.0 || kmeansSeekRatio <= 0.0) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
              String.format("kmeansSeekRatio %f params format error, recall 取值在0.0~1.0之间.",
                      kmeansSeekRatio));
    }
  }

  /**
   * Throws PARAMETER_MISSED for null, empty or whitespace-only values.
   */
  private static void checkNull(String key, String value) throws ProximaCEException {
    if (StringUtils.isBlank(value)) {
      throw new ProximaCEException(ErrorCode.PARAMETER_MISSED,
          String.format("%s params is null.", key));
    }
  }

  /**
   * Throws PARAMETER_FORMAT_ERROR when the value is non-blank; null, empty and whitespace-only
   * values pass.
   */
  private static void checkNotNull(String key, String value) throws ProximaCEException {
    if (!StringUtils.isBlank(value)) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
              String.format("%s params need to be null.", key));
    }
  }

  /**
   * Blank values pass. Otherwise only the exact lowercase "true" or "false" is accepted, so "True"
   * is rejected.
   */
  private static void checkBoolean(String key, String value) throws ProximaCEException {
    if (!StringUtils.isNotBlank(value)) {
      return;
    }
    if (!value.equals("true") && !value.equals("false")) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
          String.format("%s params is not boolean(true/false).", key));
    }
  }

  /**
   * Blank values pass. For example, "12" is accepted, while "1.5" and "-1" fail because isNumeric
   * allows digits only.
   */
  private static void checkNumeric(String key, String value) throws ProximaCEException {
    if (StringUtils.isNotBlank(value) && !StringUtils.isNumeric(value)) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
          String.format("%s params is not numeric.", key));
    }
  }

  /**
   * 检查 external volume 相关属性是否合规
   *
   * @throws ProximaCEException 不合规直接抛异常
   */
  private static void checkExternalVolume(Config config) throws ProximaCEException {
    // 如果 external volume name 用户输入非空，所有 external volume related 属性都必须为空
    if (!StringUtils.isBlank(config.getExternalVolumeName())) {
      // With a user-named external volume, all five OSS settings must be blank, and giving any of
      // them is an error.
      checkNotNull("oss_bucket", config.getOssBucket());
      checkNotNull("oss_endpoint", config.getOssEndpoint());
      checkNotNull("oss_access_id", config.getOssAccessId());
      checkNotNull("oss_access_key", config.getOssAccessKey());
      checkNotNull("oss_role_arn", config.getOssRoleArn());
    } else {
      // Without a named volume, bucket and endpoint are required, and the credentials must be
      // exactly one of two forms: a role ARN alone, or an access id plus an access key. For
      // example, an ARN together with an access key is rejected.
      checkNull("oss_bucket", config.getOssBucket());
      checkNull("oss_endpoint", config.getOssEndpoint());
      // 如果没有 role arn，则需要 access id 与 access key
      if (StringUtils.isBlank(config.getOssRoleArn())) {
        checkNull("oss_access_id", config.getOssAccessId());
        checkNull("oss_access_key", config.getOssAccessKey());
      } else {
        // 如果有 role arn，则不需要 access id 与 access key
        checkNotNull("oss_access_id", config.getOssAccessId());
        checkNotNull("oss_access_key", config.getOssAccessKey());
      }
    }
  }

  /**
   * 获取多个 topk 中的最大值。如 10,20,30，则最大值为 30
   */
  private static int getMaxTopN(String topK) throws ProximaCEException {
    // String.split drops trailing empty strings, so "10,20," yields two entries, while ",10"
    // yields an empty first entry that makes parseInt throw. A single entry is returned unchecked,
    // for example "50" gives 50. Several entries give their maximum, so "10,20,30" gives 30, and
    // "0,-5" gives 0, which is rejected below. NumberFormatException from parseInt propagates to
    // commandLineParserProcess, which maps it to PARAMETER_FORMAT_ERROR.
    String[] topkList = topK.split(",");
    if (topkList.length == 1) {
      return Integer.parseInt(topK);
    } else {
      int max = -1;
      for (String topn : topkList) {
        int tmp = Integer.parseInt(topn);
        if (tmp > max) {
          max = tmp;
        }
      }

      if(max <= 0){
        throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
            String.format("%s params topk is not valid.", topK));
      }
      return max;
    }
  }
}
