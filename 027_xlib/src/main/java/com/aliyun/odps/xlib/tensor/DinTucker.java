/*
 * Runs distributed DinTucker tensor training, U initialization and prediction by building JSON job
 * descriptions and executing each one synchronously through XLibExecutor. Training checks the
 * ranks, turns raw tuples into an indexed table plus a map table, and sizes worker counts and
 * memory from cost formulas. It then partitions the index space into random sub-tensor grids,
 * initializes U and repeats the train job, each round reading the previous round's U. The model
 * table gets U, CommonPara, a JSON DinTuckerParam row and an xlib meta tag, and prediction checks
 * all of these before launching one map-only job.
 */
package com.aliyun.odps.xlib.tensor;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.io.OdpsTableWriter;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiPipeNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.DataConvert;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;
import java.util.Random;

/**
 * Stateless holder of static entry points; every method takes table names and writes its results
 * to tables, so callers chain calls only through those tables.
 */
public class DinTucker {

    /**
     * Upper bound on the worker count returned by calcTrainInstCnt and calcPredictInstCnt.
     */
    final static int DEFAULT_MAX_INSTANCE_COUNT = 2000;
    /**
     * Target time units per training worker: the estimated total time is divided by this to get a
     * worker count.
     */
    final static int DEFAULT_MINIMUM_TRAIN_COST_TIME = 3;
    /**
     * Cost units one worker is assumed to process per time unit in calcTrainInstCnt.
     */
    final static double DEFAULT_TRAIN_COST_DELTA = 2 * 1e8;
    final static int DEFAULT_MINIMUM_PREDICT_COST_TIME = 3;
    /**
     * Divisor that turns the prediction cost from calcPredictInstCnt into time units, in the same
     * way DEFAULT_TRAIN_COST_DELTA does for training.
     */
    final static double DEFAULT_PREDICT_COST_DELTA = 1.3689320388349515E08;
    /**
     * Safety factor applied to the byte totals of the memory estimates.
     */
    final static double DEFAULT_TRAIN_MEMORY_COEFF = 1.1;
    final static double DEFAULT_PREDICT_MEMORY_COEFF = 1.1;
    /**
     * Number of dense sub-tensors assumed to be held in memory at once by a training or init-U
     * worker.
     */
    final static int DEFAULT_TRAIN_MEMORY_SUB_TENSOR_NUM = 12;
    final static int DEFAULT_PREDICT_MEMORY_SUB_TENSOR_NUM = 10;
    /**
     * Limit on the whole space table in MB (5 * 1024 * 1024 MB, i.e. 5 TB), checked in
     * calcPartitionInstCnt.
     */
    final static double DEFAULT_MAX_SPACE_COST_MEMORY = 5 * 1024 * 1024; //in MB

    final static String PARTITION_URI = "package://odps_xlib_mpid_b/dintucker_partition";
    /**
     * The init-U job and the train job run from the same package; only the worker class names in
     * their task nodes differ.
     */
    final static String INIT_U_URI = "package://odps_xlib_mpid_b/dintucker_train";
    final static String TRAIN_URI = "package://odps_xlib_mpid_b/dintucker_train";
    final static String PREDICT_URI = "package://odps_xlib_mpid_b/dintucker_predict_2";

    /**
     * Model-specific settings stored as one JSON string in the "stringvalue" column of the
     * ParaConf partition of the model table; prediction reloads them to get the noise model,
     * offset, sigma and kernel that training used.
     */
    static class DinTuckerParam {
        final static String COLUMN_NAME = "stringvalue";
        final static String PARTITION = TensorConstant.ParaConf;
        public String noiseModel = "probit";
        public double offset;
        public double sigma;
        public KernelParam kernel;

        public DinTuckerParam() {
        }

        public String toJson() {
            return XLibConstant.GSON.toJson(this);
        }

        /**
         * Reads one record from the ParaConf partition, restricted to the JSON column, and parses
         * its first value back into a DinTuckerParam, so the partition must already hold a row
         * written by Write.
         */
        public static DinTuckerParam Load(String modelName) throws Exception {
            OdpsTableInputStream otr = new OdpsTableInputStream(new OdpsTable(modelName), PARTITION, 1,
                    new String[]{COLUMN_NAME});
            ArrayList r = otr.getRecordTemplate();
            otr.read(r);
            otr.close();
            return XLibConstant.GSON.fromJson(String.valueOf(r.get(0)), DinTuckerParam.class);
        }

        /**
         * Writes a single row that matches the model table's full schema: the JSON goes into the
         * column whose name equals "stringvalue" (ignoring case), and every other column is null,
         * so the table must already have that column.
         */
        public void Write(String modelName) throws Exception {
            OdpsTable t = new OdpsTable(modelName);
            String[] colNames = t.getColNames();
            Class[] colTypes = t.getDataColTypes();

            Object[][] data = new Object[1][colNames.length];
            for (int i = 0; i < colNames.length; ++i) {
                data[0][i] = null;
                if (colNames[i].equalsIgnoreCase(COLUMN_NAME)) {
                    data[0][i] = toJson();
                }
            }

            MTable mt = new MTable(colNames, colTypes, data);
            OdpsTableWriter.write(modelName, PARTITION, mt);
        }
    }

    /**
     * Estimates how many sub-tensors to sample: the coverage share of the full tensor's cell
     * count, divided by one sub-tensor's cell count. For modRanks {100,200}, subTensorRanks
     * {10,20} and coverage 1.0 this gives 20000/200 = 100, rounded, plus 1 = 101.
     */
    static long calcSubTensorNum(long[] modRanks, long[] subTensorRanks, double coverage) {
        // Products are taken in double so that large rank products do not wrap as long arithmetic
        // would.
        double tot = 1.;
        for (long v : modRanks) {
            tot *= v;
        }

        double subTot = 1.;
        for (long v : subTensorRanks) {
            subTot *= v;
        }

        // The +1 keeps the result at least 1 even when coverage is so small that the ratio rounds
        // to 0.
        return Math.round(coverage * tot / subTot) + 1;
    }

    /**
     * Convenience overload: repeats the single coreRank for every mode and trains with the probit
     * noise model, with no map or indexed table supplied.
     */
    public static void train(String inputTupleTable, String[] modeColNames, String valColName,
                             KernelParam kernel, double offset, double sigma,
                             long[] subTensorRanks, long coreRank, double coverage,
                             int emIterNum, int sgdIterNum, int jobIterNum, double learningRate, String modelTableName)
            throws Exception {
        // One core rank per mode, with the same value for all of them; the array length follows
        // subTensorRanks, which must match modeColNames.
        long[] coreRanks = new long[subTensorRanks.length];
        for (int i = 0; i < coreRanks.length; ++i) {
            coreRanks[i] = coreRank;
        }
        train(inputTupleTable, modeColNames, valColName,
                kernel, offset, sigma,
                subTensorRanks, coreRanks, coverage,
                emIterNum, sgdIterNum, jobIterNum, learningRate, modelTableName);
    }

    /**
     * Same as the overload above but reuses an existing map table, so the raw tuples are indexed
     * against that mapping instead of a new one.
     */
    public static void train(String inputTupleTable, String[] modeColNames, String valColName, String mapTableName,
                             KernelParam kernel, double offset, double sigma,
                             long[] subTensorRanks, long coreRank, double coverage,
                             int emIterNum, int sgdIterNum, int jobIterNum, double learningRate, String modelTableName)
            throws Exception {
        long[] coreRanks = new long[subTensorRanks.length];
        for (int i = 0; i < coreRanks.length; ++i) {
            coreRanks[i] = coreRank;
        }
        train(inputTupleTable, modeColNames, valColName, null, mapTableName,
                kernel, offset, sigma,
                subTensorRanks, coreRanks, coverage,
                emIterNum, sgdIterNum, jobIterNum, learningRate, "probit", modelTableName);
    }

    /**
     * Adds an explicit noise model; the full training overload replaces a null noiseModel with
     * "probit".
     */
    public static void train(String inputTupleTable, String[] modeColNames, String valColName, String mapTableName,
                             KernelParam kernel, double offset, double sigma,
                             long[] subTensorRanks, long coreRank, double coverage,
                             int emIterNum, int sgdIterNum, int jobIterNum, double learningRate, String noiseModel,
                             String modelTableName)
            throws Exception {
        long[] coreRanks = new long[subTensorRanks.length];
        for (int i = 0; i < coreRanks.length; ++i) {
            coreRanks[i] = coreRank;
        }
        train(inputTupleTable, modeColNames, valColName, null, mapTableName,
                kernel, offset, sigma,
                subTensorRanks, coreRanks, coverage,
                emIterNum, sgdIterNum, jobIterNum, learningRate, noiseModel, modelTableName);
    }

    /**
     * Picks the number of training workers from the estimated work: cells per sub-tensor × number
     * of sub-tensors × coeff (sgd × EM iterations), divided by DEFAULT_TRAIN_COST_DELTA and then
     * by 3 time units. Example: subTensorRanks {10,10,10}, 1001 sub-tensors and coeff 50 give
     * 5.005e7 / 2e8 = 0.25, then 0.25 / 3 + 1 → 1 worker, so the first branch returns min(1001, 2)
     * = 2.
     */
    static long calcTrainInstCnt(long[] modRanks, long[] subTensorRanks, long totSubTensorNum, double coeff) {
        final double delta = DEFAULT_TRAIN_COST_DELTA;
        final int defaultMaxInstanceCount = DEFAULT_MAX_INSTANCE_COUNT;
        final int timeCnt = DEFAULT_MINIMUM_TRAIN_COST_TIME;
        int nMod = subTensorRanks.length;
        double singleCost = 1.;
        for (int i = 0; i < nMod; ++i) {
            singleCost *= subTensorRanks[i];
        }
        double totCost = singleCost * totSubTensorNum * coeff;
        double totTime = totCost / delta;
        // The + 1 before truncation makes the raw count at least 1 for any non-negative cost.
        long instCnt = (long) (totTime / timeCnt + 1.);

        // Sub-tensors each worker would get at the raw count, used only in the 10–99 band.
        long subNum = totSubTensorNum / instCnt + 1;
        if (instCnt < 2) {
            // Very light jobs still get two workers unless there are fewer sub-tensors than that.
            return Math.min(totSubTensorNum, 2L);
        } else if (instCnt < 10) {
            return instCnt;
        } else if (instCnt < 100) {
            // In the 10–99 band, if each worker would get fewer than 10 sub-tensors the count is
            // recomputed as about one worker per 10 sub-tensors. Example: 300 sub-tensors with
            // instCnt 50 gives subNum 7, so 300/10 = 30 is returned.
            if (subNum < 10) {
                return Math.max(totSubTensorNum / 10, 1L);
            } else {
                return instCnt;
            }
        } else {
            // Huge estimates are divided by 15 first; for example 150000 becomes 10000, which the
            // cap below then cuts to 2000.
            if (instCnt > 100000) {
                instCnt /= 15;
            }

            if (instCnt < 1000) {
                return instCnt;
            } else {
                return Math.min(instCnt, (long) defaultMaxInstanceCount);
            }
        }
    }

    /**
     * Overload with per-mode core ranks and no map table; a fresh map table is built from the
     * input, and the probit noise model is used.
     */
    public static void train(String inputTupleTableName, String[] modeColNames, String valColName,
                             KernelParam kernel, double offset, double sigma,
                             long[] subTensorRanks, long[] coreRanks, double coverage,
                             int emIterNum, int sgdIterNum, int jobIterNum, double learningRate, String modelTableName)
            throws Exception {
        train(inputTupleTableName, modeColNames, valColName, null, null,
                kernel, offset, sigma,
                subTensorRanks, coreRanks, coverage,
                emIterNum, sgdIterNum, jobIterNum, learningRate, "probit", modelTableName);
    }

    /**
     * Same as the previous overload, with a caller-chosen noise model.
     */
    public static void train(String inputTupleTableName, String[] modeColNames, String valColName,
                             KernelParam kernel, double offset, double sigma,
                             long[] subTensorRanks, long[] coreRanks, double coverage,
                             int emIterNum, int sgdIterNum, int jobIterNum, double learningRate, String noiseModel,
                             String modelTableName)
            throws Exception {
        train(inputTupleTableName, modeColNames, valColName, null, null,
                kernel, offset, sigma,
                subTensorRanks, coreRanks, coverage,
                emIterNum, sgdIterNum, jobIterNum, learningRate, noiseModel, modelTableName);
    }

    /**
     * Per-mode core ranks with an existing map table; the raw input is indexed against that map.
     */
    public static void train(String inputTupleTableName, String[] modeColNames, String valColName, String mapTableName,
                             KernelParam kernel, double offset, double sigma,
                             long[] subTensorRanks, long[] coreRanks, double coverage,
                             int emIterNum, int sgdIterNum, int jobIterNum, double learningRate, String noiseModel,
                             String modelTableName)
            throws Exception {
        train(inputTupleTableName, modeColNames, valColName, null, mapTableName,
                kernel, offset, sigma,
                subTensorRanks, coreRanks, coverage,
                emIterNum, sgdIterNum, jobIterNum, learningRate, noiseModel, modelTableName);
    }

    /**
     * Full training entry point. It validates its arguments, makes sure an indexed tuple table and
     * a map table exist, derives the sub-tensor count, worker count and per-worker sub-array size,
     * and runs the iterative train jobs into a temporary U table. It then builds the model table
     * from U, the map and the indexed data, and finally writes CommonPara, DinTuckerParam and the
     * meta tag. A model table that already exists is rejected before any job is launched.
     */
    public static void train(String inputTupleTableName, String[] modeColNames, String valColName,
                             String indexedTupleTableName, String mapTableName,
                             KernelParam kernel, double offset, double sigma,
                             long[] subTensorRanks, long[] coreRanks, double coverage,
                             int emIterNum, int sgdIterNum, int jobIterNum, double learningRate, String noiseModel,
                             String modelTableName)
            throws Exception {

        // At least two modes are required, and every mode needs a sub-tensor rank; coreRanks is
        // indexed by the same loop, so it must be at least as long as subTensorRanks.
        if (modeColNames.length < 2) {
            throw new Exception("invalid modeColNames, the length shoud be greater than two.");
        }
        if (modeColNames.length != subTensorRanks.length) {
            throw new Exception("invalid subTensorRanks, the length should be equal with modeColNames.");
        }
        for (int i = 0; i < subTensorRanks.length; ++i) {
            if (subTensorRanks[i] < 2) {
                throw new Exception("invalid subTensorRanks, it should be greater than 1.");
            }
            // A core rank equal to the sub-tensor rank is accepted; only a strictly larger one is
            // rejected.
            if (coreRanks[i] > subTensorRanks[i]) {
                throw new Exception("invalid coreRank, it shoud be less than any element of subTensorRanks.");
            }
        }
        kernel.validate();

        if (OdpsTable.exists(modelTableName)) {
            throw new Exception(String.format("ModelTable[%s] is exist.", modelTableName));
        }

        // When no indexed table is given, the raw tuples are converted into a temporary one.
        // Without a map table, the conversion also writes a new temporary map. With a map table,
        // the tuples are indexed through it. When an indexed table is passed in, a map table must
        // come with it, or the check below throws.
        if (indexedTupleTableName == null) {
            indexedTupleTableName = XLibSession.getTempTableName();
            if (mapTableName == null) {
                mapTableName = XLibSession.getTempTableName();
                DataConvert.tupleToIndexedTupleWithMap(inputTupleTableName, valColName, modeColNames, mapTableName,
                        indexedTupleTableName);
            } else {
                DataConvert.tupleWithMapToIndexedTuple(inputTupleTableName, valColName, modeColNames, mapTableName,
                        indexedTupleTableName);
            }
        }
        // The map table is needed below to read the per-mode ranks and to build the model.
        if (mapTableName == null) {
            throw new Exception("mapTable is null");
        }
        if (noiseModel == null) {
            noiseModel = "probit";
        }

        String indexedTrainTableName = indexedTupleTableName;
        // One rank per mode, read from the map table; each sub-tensor rank must not exceed its
        // mode's rank.
        long[] modRanks = TensorUtil.getModRanks(mapTableName, modeColNames.length);

        for (int i = 0; i < modRanks.length; ++i) {
            if (subTensorRanks[i] > modRanks[i]) {
                throw new Exception(String.format("invalid subTensorRanks[%d]:%d, it shoud be less than %d.", i,
                        subTensorRanks[i], modRanks[i]));
            }
        }

        long totSubTensorNum = calcSubTensorNum(modRanks, subTensorRanks, coverage);
        // The cost coefficient is the product of the SGD and EM iteration counts, computed in
        // double so the product cannot wrap as an int product could.
        int instCnt = (int) calcTrainInstCnt(modRanks, subTensorRanks, totSubTensorNum,
                ((double) sgdIterNum) * emIterNum);
        if (instCnt < 1) {
            instCnt = 1;
        }
        // Sub-tensors handed to each worker; the +1 makes instCnt × subArrayNum at least
        // totSubTensorNum. Example: 101 sub-tensors on 2 workers give 50 + 1 = 51 each, or 102
        // slots.
        int subArrayNum = ((int) (totSubTensorNum / instCnt)) + 1;

        // A negative value means the sub-tensor count, or its cast to int, went out of range; the
        // message asks for a lower coverage.
        if (totSubTensorNum < 0 || subArrayNum < 0) {
            throw new Exception("The modRanks of train data is too big. You should decrease coverage.");
        }

        // Only these ModelPara fields are set here; the rest keep their defaults when passed to
        // the train job.
        ModelPara modelPara = new ModelPara();
        modelPara.var_total = emIterNum;
        modelPara.sgd_iter_total = sgdIterNum;
        modelPara.offset = offset;
        modelPara.sigma = sigma;
        modelPara.subsampleSize = subTensorRanks;
        modelPara.dim = coreRanks;
        modelPara.learning_rate = learningRate;
        modelPara.noiseModel = noiseModel;

        String uTableName = XLibSession.getTempTableName();
        // Runs partition, initU and all jobIterNum training rounds, leaving the final factors in
        // uTableName.
        train(indexedTrainTableName, modRanks, kernel, modelPara, uTableName,
                instCnt, subArrayNum, jobIterNum);
        // The model is assembled from the U table before that table is dropped, so these two lines
        // must stay in this order.
        TensorUtil.makeModel(modRanks.length, uTableName, mapTableName, indexedTrainTableName, modelTableName);
        OdpsTable.dropTempTable(uTableName);

        CommonPara comParam = new CommonPara();
        // coreRank is the largest core rank, the number of u columns of the model; the rank of
        // each mode is kept too, for prediction.
        for (long v : coreRanks)
            comParam.coreRank = Math.max(comParam.coreRank, (int) v);
        comParam.coreRanks = coreRanks;
        comParam.modRanks = modRanks;
        comParam.modColnames = modeColNames;
        comParam.valColName = valColName;
        comParam.modColTypes = new String[comParam.modColnames.length];
        // Column types come from the original input table, not the indexed one, so prediction can
        // check a predict table against the user's column types.
        OdpsTable srcTrainTable = new OdpsTable(inputTupleTableName);

        for (int i = 0; i < comParam.modColTypes.length; ++i) {
            comParam.modColTypes[i] = srcTrainTable.getColTypeByName(comParam.modColnames[i]);
        }
        comParam.valColType = srcTrainTable.getColTypeByName(comParam.valColName);
        comParam.Write(modelTableName);

        // Stored separately so that prediction reuses the same noise model, offset, sigma and
        // kernel.
        DinTuckerParam dp = new DinTuckerParam();
        dp.noiseModel = noiseModel;
        dp.offset = offset;
        dp.sigma = sigma;
        dp.kernel = kernel;
        dp.Write(modelTableName);

        // Tagging comes last; predict and checkIsDinTuckerModel reject tables without this tag.
        setModelMeta(modelTableName);
    }

    /**
     * Builds a model from initial U factors only, without training: it indexes the input into
     * temporary tables, partitions the index space, runs the init-U job and stores the same
     * parameter rows as train. The worker count is fixed at 10 and the partition job runs on a
     * single worker. Example: 101 sub-tensors give subArrayNum 101/10 + 1 = 11, so 110 sub-spaces.
     */
    public static void initUModel(String inputTupleTableName, String[] modeColNames, String valColName,
                                  long coreRank, double coverage, long[] subTensorRanks,
                                  String outputInitUModel)
            throws Exception {
        String tmpSpaceTable = XLibSession.getTempTableName();
        String tmpIndexTupleTable = XLibSession.getTempTableName();
        String tmpMapTable = XLibSession.getTempTableName();
        String tmpUTable = XLibSession.getTempTableName();

        DataConvert.tupleToIndexedTupleWithMap(inputTupleTableName, valColName, modeColNames, tmpMapTable,
                tmpIndexTupleTable);
        long[] modRanks = TensorUtil.getModRanks(tmpMapTable, modeColNames.length);

        long totSubTensorNum = calcSubTensorNum(modRanks, subTensorRanks, coverage);
        int instCnt = 10;
        int subArrayNum = ((int) (totSubTensorNum / instCnt)) + 1;

        // The same core rank is used for every mode, and this method stores only that single
        // coreRank in CommonPara.
        long[] coreModRanks = new long[modRanks.length];
        for (int i = 0; i < modRanks.length; ++i) {
            coreModRanks[i] = coreRank;
        }

        partition(modRanks, subTensorRanks, instCnt, subArrayNum, tmpSpaceTable, 1);
        initU(tmpIndexTupleTable, tmpSpaceTable, modRanks, subTensorRanks, coreModRanks,
                tmpUTable, instCnt, subArrayNum);

        TensorUtil.makeModel(modRanks.length, tmpUTable, tmpMapTable, outputInitUModel);

        CommonPara comParam = new CommonPara();
        comParam.coreRank = (int) coreRank;
        comParam.modRanks = modRanks;
        comParam.modColnames = modeColNames;
        comParam.valColName = valColName;
        comParam.modColTypes = new String[comParam.modColnames.length];
        OdpsTable srcTrainTable = new OdpsTable(inputTupleTableName);

        for (int i = 0; i < comParam.modColTypes.length; ++i) {
            comParam.modColTypes[i] = srcTrainTable.getColTypeByName(comParam.modColnames[i]);
        }
        comParam.valColType = srcTrainTable.getColTypeByName(comParam.valColName);
        comParam.Write(outputInitUModel);

        // A default DinTuckerParam is written, with no kernel, so the ParaConf row exists for
        // loaders.
        DinTuckerParam dp = new DinTuckerParam();
        dp.Write(outputInitUModel);

        setModelMeta(outputInitUModel);
    }

    /**
     * Writes a meta JSON whose model name is dintucker; getModelMeta reads it back through
     * XLibMeta.
     */
    private static void setModelMeta(String outModelTableName) throws Exception {
        XLibMetaNode xmeta = new XLibMetaNode();
        xmeta.model = new XLibMetaModelNode();
        xmeta.model.name = XLibMetaModelNode.ModelName.dintucker;
        String json = XLibConstant.GSON.toJson(xmeta);
        XLibMeta.setXlibMeta(outModelTableName, json);
    }

    /**
     * Chooses how many partition workers to run. The space table size in MB is estimated as 8
     * bytes × the sum of gridSize × subArrayNum × nMachine and cut into 128 MB blocks, with at
     * most one worker per block and never more than nMachine. Example: gridSize {10,20,30},
     * subArrayNum 51 and nMachine 2 give 480 × 102 bytes ≈ 0.047 MB, so 1 block and 1 worker.
     */
    static int calcPartitionInstCnt(long[] gridSize, long nMachine, long subArrayNum) throws Exception {
        double singleSpaceCostMemory = 0;

        for (int i = 0; i < gridSize.length; ++i) {
            singleSpaceCostMemory += gridSize[i];
        }
        singleSpaceCostMemory *= 8;

        double totCostMemory = singleSpaceCostMemory * subArrayNum * nMachine / 1024 / 1024;
        // The total is in MB, so the limit of 5×1024×1024 MB is 5 TB.
        if (totCostMemory > DEFAULT_MAX_SPACE_COST_MEMORY) {
            throw new Exception("Space Table is too big. It should be less than 5TB.");
        }
        final int block = 128;
        long blockCnt = (long) (totCostMemory / block + 1);

        if (blockCnt < 100) {
            return (int) Math.min(blockCnt, nMachine);
        } else {
            // With 100 or more blocks, each worker takes about four blocks; for example 400 blocks
            // give 100 workers, still capped by nMachine.
            blockCnt /= 4;
            if (blockCnt < 1) {
                blockCnt = 1;
            }
            return (int) Math.min(blockCnt, nMachine);
        }
    }

    /**
     * One full training pipeline on an already indexed table. It partitions the space into
     * instanceCount × subArrayNum random sub-spaces, computes the initial U, and then runs
     * iteratorNum training rounds whose last output is modelTable. Partition must run before initU
     * and training, because both read spaceTable.
     */
    public static void train(String trainTable, long[] modRanks, KernelParam kernelParam, ModelPara modelPara,
                             String modelTable, int instanceCount, int subArrayNum, int iteratorNum) throws Exception {
        //partition the space and init U0, then train
        String spaceTable = XLibSession.getTempTableName();
        String u0Table = XLibSession.getTempTableName();

        // nMachine is the training worker count, so every training worker gets exactly subArrayNum
        // sub-spaces.
        partition(modRanks, modelPara.subsampleSize, instanceCount, subArrayNum, spaceTable,
                calcPartitionInstCnt(modelPara.subsampleSize, instanceCount, subArrayNum));
        initU(trainTable, spaceTable, modRanks, modelPara.subsampleSize, modelPara.dim, u0Table, instanceCount,
                subArrayNum);
        train(trainTable, spaceTable, u0Table, modRanks, kernelParam, modelPara, modelTable, instanceCount, subArrayNum,
                iteratorNum);
    }

    /**
     * Chains the rounds: each round reads the previous round's U and writes a new temporary table,
     * and only the last round writes to modelTable. Example with 3 rounds: u0Table → tmpA → tmpB →
     * modelTable. With zero or fewer rounds no job runs and modelTable is not written.
     */
    public static void train(String trainTable, String spaceTable, String u0Table, long[] modRanks,
                             KernelParam kernelParam, ModelPara modelPara, String modelTable, int instanceCount,
                             int subArrayNum, int iteratorNum)
            throws Exception {
        String UTable = u0Table;
        for (int i = 0; i < iteratorNum; i++) {
            System.out.println("============iteratorNum: " + i);
            String U0Table = UTable;
            if (i != iteratorNum - 1) {
                UTable = XLibSession.getTempTableName();
            } else {
                UTable = modelTable;
            }

            train(trainTable, spaceTable, U0Table, modRanks, kernelParam, modelPara, UTable, instanceCount, subArrayNum);
        }
    }

    /**
     * Delegates, using the model's sub-sample sizes as the sub-tensor ranks and its dim as the
     * core ranks.
     */
    static double calcTrainCostMemory(OdpsInputData trainTable, OdpsInputData spaceTable, long[] modRanks,
                                      ModelPara modelPara, int instanceCount, int subArrayNum) {
        return calcTrainCostMemory(trainTable, spaceTable, modRanks, modelPara.subsampleSize, modelPara.dim,
                instanceCount, subArrayNum);
    }

    /**
     * Estimated bytes for one train or init-U worker. The parts are the input records (one value
     * per mode plus the value, 8 bytes each); U and U0 for all modes; subArrayNum index lists; and
     * 12 dense sub-tensors; the sum is multiplied by 1.1. Example: 1e6 records over 3 modes alone
     * give 1e6 × 4 × 8 = 32e6 bytes.
     */
    static double calcTrainCostMemory(OdpsInputData trainTable, OdpsInputData spaceTable, long[] modRanks,
                                      long[] subTensorModRanks, long[] coreModRanks, int instanceCount,
                                      int subArrayNum) {
        final int sub_tensor_num = DEFAULT_TRAIN_MEMORY_SUB_TENSOR_NUM;
        double ans = 0;

        double inputDataMemory = trainTable.getRecordCount() * (modRanks.length + 1) * 8.0;
        ans += inputDataMemory;

        double U_U0_Memory = 0.0;
        for (int i = 0; i < modRanks.length; ++i) {
            // The factor 2 counts both U and U0: modRank × coreRank doubles each, at 8 bytes.
            U_U0_Memory += 8.0 * 2 * modRanks[i] * coreModRanks[i];
        }
        ans += U_U0_Memory;

        double onePartitionMemory = 0.0;
        for (int i = 0; i < modRanks.length; ++i) {
            onePartitionMemory += 8.0 * subTensorModRanks[i];
        }
        ans += onePartitionMemory * subArrayNum;

        // Starting at 8.0 makes the product the byte size of one dense sub-tensor.
        double subTensorMemory = 8.0;
        for (int i = 0; i < modRanks.length; ++i) {
            subTensorMemory *= subTensorModRanks[i];
        }
        ans += subTensorMemory * sub_tensor_num;

        return ans * DEFAULT_TRAIN_MEMORY_COEFF;
    }

    /**
     * Runs one training round as a map-reduce job. The map workers read the training data, the
     * space table and the previous U, and a single reducer writes the new U into one partition per
     * mode. The output width is the largest core rank, so every mode partition has the columns u0
     * … u{max-1}.
     */
    public static void train(String trainTable, String spaceTable, String u0Table, long[] modRanks,
                             KernelParam kernelParam, ModelPara modelPara, String modelTable, int instanceCount,
                             int subArrayNum)
            throws Exception {
        String uri = TRAIN_URI;                                                //the uri of job

        OdpsInputData inputTrain = new OdpsInputData(trainTable);
        OdpsInputData inputSpace = new OdpsInputData(spaceTable);
        OdpsInputData inputU0 = new OdpsInputData(u0Table);

        long[] coreRanks = modelPara.dim;

        int nMod = modRanks.length;
        // Starting from the first core rank and taking the maximum over all ranks gives the widest
        // mode; coreRanks must not be empty.
        int maxCols = (int) coreRanks[0];
        for (long v : coreRanks)

            maxCols = Math.max(maxCols, (int) v);

        String[] colNames = new String[maxCols];        //col names of outputModel
        Class[] colTypes = new Class[maxCols];            //col types of outputModel

        for (int i = 0; i < maxCols; ++i) {
            colNames[i] = String.format("u%d", i);
            colTypes[i] = double.class;
        }

        // Partition names carry the mode index padded to six digits, e.g. p=mode000000 and
        // p=mode000001 for two modes; predict reads U back with the same names.
        String[] targetP = new String[nMod];
        for (int i = 0; i < nMod; ++i) {
            targetP[i] = String.format("p=mode%06d", i);
        }

        OdpsOutputData outputModel = new OdpsOutputData(modelTable, targetP, colNames, colTypes);

        //set the parameters of DinTuckerTrain
        String modRanksStr = "";
        // Comma-separated ranks, e.g. "100,200,50"; the map and reduce tasks get this same string.
        for (int i = 0; i < modRanks.length; ++i) {
            modRanksStr += String.valueOf(modRanks[i]);
            if (i != modRanks.length - 1) {
                modRanksStr += ",";
            }
        }

        //setting: CPU = 100, Memory = max(estimated train memory, 2048M)
        double needMemory = calcTrainCostMemory(inputTrain, inputSpace, modRanks, modelPara, instanceCount, subArrayNum);
        int usageCPU = 100;
        // Bytes are converted to MB and truncated; any estimate below 2048 MB is raised to 2048.
        int usageMemory = (int) (needMemory / 1024 / 1024);
        if (usageMemory < 2048) {
            usageMemory = 2048;
        }

        //set mapTask信息
        FuxiJobNode mj = new FuxiJobNode();
        mj.Name = "dintucker_train";

        FuxiTaskNode mapTask = new FuxiTaskNode();
        // Every kernel and model setting is passed as a string parameter; predict sends the same
        // parameter names, so changing a name here needs the same change there.
        mapTask.Parameters.put("InstanceCount", instanceCount);
        mapTask.Parameters.put("trainTable", inputTrain.toJson());
        mapTask.Parameters.put("spaceTable", inputSpace.toJson());
        mapTask.Parameters.put("U0", inputU0.toJson());
        mapTask.Parameters.put("name", kernelParam.name);
        mapTask.Parameters.put("kreg", String.valueOf(kernelParam.kreg));
        mapTask.Parameters.put("tol", String.valueOf(kernelParam.tol));
        mapTask.Parameters.put("nu", String.valueOf(kernelParam.nu));
        mapTask.Parameters.put("phi", String.valueOf(kernelParam.phi));
        mapTask.Parameters.put("alpha", String.valueOf(kernelParam.alpha));
        mapTask.Parameters.put("gamma", String.valueOf(kernelParam.gamma));
        mapTask.Parameters.put("degree", String.valueOf(kernelParam.degree));
        mapTask.Parameters.put("taper", kernelParam.taper);
        mapTask.Parameters.put("theta", kernelParam.theta);
        mapTask.Parameters.put("sigma", String.valueOf(modelPara.sigma));
        mapTask.Parameters.put("sgd_iter_total", String.valueOf(modelPara.sgd_iter_total));
        mapTask.Parameters.put("learning_rate", String.valueOf(modelPara.learning_rate));
        mapTask.Parameters.put("strategy", String.valueOf(modelPara.strategy));
        mapTask.Parameters.put("var_total", String.valueOf(modelPara.var_total));
        mapTask.Parameters.put("var_em_total", String.valueOf(modelPara.var_em_total));
        mapTask.Parameters.put("stream_total", String.valueOf(modelPara.stream_total));
        mapTask.Parameters.put("kai", String.valueOf(modelPara.kai));
        mapTask.Parameters.put("tao0", String.valueOf(modelPara.tao0));
        mapTask.Parameters.put("eta0", String.valueOf(modelPara.eta0));
        mapTask.Parameters.put("offset", String.valueOf(modelPara.offset));
        mapTask.Parameters.put("lam", String.valueOf(modelPara.lam));
        mapTask.Parameters.put("noiseModel", modelPara.noiseModel);
        mapTask.Parameters.put("modRanks", modRanksStr);
        mapTask.Parameters.put("coreRanks", TensorUtil.ArrayToString(modelPara.dim, ","));
        mapTask.Parameters.put("subArrayNum", String.valueOf(subArrayNum));

        mapTask.InstanceCount = instanceCount;
        mapTask.ExecutableUri = uri;
        mapTask.Resource.CPU = usageCPU;
        mapTask.Resource.Memory = usageMemory;
        mapTask.RetryTimes = 5;
        mapTask.TaskWorkerClassName = "DintruckerMapTask";

        //set reduceTask信息
        FuxiTaskNode reduceTask = new FuxiTaskNode();
        reduceTask.Parameters.put("modRanks", modRanksStr);
        reduceTask.Parameters.put("OutTable", outputModel.toJson());

        // A single reducer collects the partial results from both map outputs and writes the whole
        // U table.
        reduceTask.InstanceCount = 1;                                                                //number of worker
        reduceTask.ExecutableUri = uri;                                                    //the uri of job
        reduceTask.Resource.CPU = usageCPU;                                                        //cpu is 1*100
        reduceTask.Resource.Memory = usageMemory;
        reduceTask.RetryTimes = 5;                                                                    //retry 5 times when failed
        reduceTask.TaskWorkerClassName = "DintuckerReduceTask";                            //the class name of worker

        //struct job
        mj.Description.Tasks.put("MapTask", mapTask);
        mj.Description.Tasks.put("ReduceTask", reduceTask);
        // Two map-to-reduce pipes are declared; their access point names must match the names the
        // worker classes use.
        mj.Description.Pipes = new FuxiPipeNode[2];

        mj.Description.Pipes[0] = new FuxiPipeNode();
        mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
        mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
        mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

        mj.Description.Pipes[1] = new FuxiPipeNode();
        mj.Description.Pipes[1].Source.AccessPoint = "MapTask:toReduceTask2";
        mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask:fromMapTask2";
        mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";

        mj.Description.HandleBrokenPipe = true;

        String json = XLibConstant.GSON.toJson(mj);
        String[] calcResult = new String[1];
        // Blocks until the job ends; calcResult receives the executor's message, which is appended
        // to the status in the exception.
        Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(json), calcResult);

        if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception(result.getStatus() + calcResult[0]);
        }
    }

    //Partition
    public static void partition(long[] ranks, long[] gridSize, long nMachine, long nSubSpaceNumPerTrainMapper,
                                 String spaceTableName, int instanceNum)
            throws Exception {
        long[] spaceNums = new long[instanceNum];

        long tot = nMachine * nSubSpaceNumPerTrainMapper;

        long mul = tot / instanceNum;
        long rem = tot % instanceNum;

        for (int i = 0; i < instanceNum; ++i) {
            if (i < rem) {
                spaceNums[i] = mul + 1;
            } else {
                spaceNums[i] = mul;
            }
        }

        partition(ranks, gridSize, nMachine, spaceNums, spaceTableName);
    }

    /**
     * Launches the map-only partition job; each worker generates its share of random sub-spaces
     * into the conf and data partitions of the space table.
     */
    private static void partition(long[] ranks
            , long[] gridSize
            , long nMachine
            , long[] spaceNums    //sub space count of each partition instance
            , String spaceTableName) throws Exception {
        String uriDinTuckerPartition = PARTITION_URI;
        OdpsOutputData spaceOutputData = new OdpsOutputData(spaceTableName,
                new String[]{ "p=conf", "p=data" },
                new String[]{ "val" }, new Class[]{ Double.class });                    //创建partition的output table

        int usageCPU = 100;
        int usageMemory = 2000;                //memory is 2000M

        int instancesNum = spaceNums.length;

        long totSpaceNum = 0;
        for (long v : spaceNums) {
            totSpaceNum += v;
        }
        // The split from the public overload always sums to nMachine × n, so this holds for it;
        // any other split must keep the total a multiple of nMachine so it divides evenly among
        // the training workers.
        if (totSpaceNum % nMachine != 0) {
            throw new Exception("invalid totSpaceNum. totSpaceNum should be multiple of nMachine.");
        }

        // Each partition worker gets its own seed in [1, 1e9] from an unseeded Random, so
        // sub-spaces differ between workers and between runs.
        long[] seeds = new long[spaceNums.length];
        Random rand = new Random();
        for (int i = 0; i < seeds.length; ++i) {
            seeds[i] = rand.nextInt(1000000000) + 1;
        }

        //set mapTask的参数
        FuxiJobNode mj = new FuxiJobNode();
        mj.Name = "dintucker_partition";

        //set mapTask的信息
        FuxiTaskNode mapTask = new FuxiTaskNode();

        // Arrays are sent as JSON text, while nMachine is sent as a plain number string.
        mapTask.Parameters.put("ranks", XLibConstant.GSON.toJson(ranks));
        mapTask.Parameters.put("gridSize", XLibConstant.GSON.toJson(gridSize));
        mapTask.Parameters.put("nMachine", String.valueOf(nMachine));
        mapTask.Parameters.put("spaceNums", XLibConstant.GSON.toJson(spaceNums));
        mapTask.Parameters.put("seeds", XLibConstant.GSON.toJson(seeds));
        mapTask.Parameters.put("spacePath", spaceOutputData.toJson());

        mapTask.InstanceCount = instancesNum;                //number of worker
        mapTask.ExecutableUri = uriDinTuckerPartition;        //the uri of job
        mapTask.Resource.CPU = usageCPU;                    //cpu is 1*100
        mapTask.Resource.Memory = usageMemory;
        mapTask.RetryTimes = 6;
        mapTask.TaskWorkerClassName = "DinTuckerPartitionMapTask";            //the class name of worker

        //struct job
        mj.Description.Tasks.put("MapTask", mapTask);    //tag used for dependences

        String json = XLibConstant.GSON.toJson(mj);

        String[] calcResult = new String[1];
        Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(json), calcResult);
        if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception(result.getStatus() + calcResult[0]);
        }
    }

    //initU
    public static void initU(String trainTable, String spaceTable, long[] modRanks, long[] subTensorModRanks,
                             long[] coreModRanks, String outputInitUTableName, int instanceCount, int subArrayNum)
            throws Exception {
        String uriDintuckerInitU = INIT_U_URI;    //the uri of job

        OdpsInputData inputTrain = new OdpsInputData(trainTable);                    //input train
        OdpsInputData inputSpace = new OdpsInputData(spaceTable);                    //input space

        int nMod = modRanks.length;
        // The output width is the largest core rank over all modes; coreModRanks must not be
        // empty.
        int maxCols = (int) coreModRanks[0];
        for (long v : coreModRanks) {
            maxCols = Math.max(maxCols, (int) v);
        }

        String[] colNames = new String[maxCols];        //col names of output InitU
        Class[] colTypes = new Class[maxCols];            //col types of output InitU
        for (int colIdx = 0; colIdx < maxCols; ++colIdx) {
            colNames[colIdx] = String.format("u%d", colIdx);
            colTypes[colIdx] = double.class;
        }

        String[] targetP = new String[nMod];
        for (int modIdx = 0; modIdx < nMod; ++modIdx) {
            targetP[modIdx] = String.format("p=mode%06d", modIdx);
        }
        OdpsOutputData outputInitU = new OdpsOutputData(outputInitUTableName, targetP, colNames, colTypes);

        //setting: CPU = 100, memory = max(estimated train memory, 2048M)
        double needMemory = calcTrainCostMemory(inputTrain, inputSpace, modRanks, subTensorModRanks, coreModRanks,
                instanceCount, subArrayNum);
        int usageCPU = 100;
        int usageMemory = (int) (needMemory / 1024 / 1024);
        if (usageMemory < 2048) {
            usageMemory = 2048;
        }

        //set mapTask信息
        FuxiJobNode mj = new FuxiJobNode();
        mj.Name = "dintucker_initu";

        FuxiTaskNode mapTask = new FuxiTaskNode();
        mapTask.Parameters.put("trainTable", inputTrain.toJson());
        mapTask.Parameters.put("spaceTable", inputSpace.toJson());
        // Here modRanks goes out as a JSON array, while the train job gets the comma-separated
        // form.
        mapTask.Parameters.put("modRanks", XLibConstant.GSON.toJson(modRanks));
        mapTask.Parameters.put("coreModRanks", XLibConstant.GSON.toJson(coreModRanks));
        mapTask.Parameters.put("subArrayNum", String.valueOf(subArrayNum));
        mapTask.Parameters.put("InstanceCount", instanceCount);
        // The same "/SetLimit/core" setting is put on both the map and the reduce task.
        mapTask.Parameters.put("/SetLimit/core", "unlimited");

        mapTask.InstanceCount = instanceCount;                                                //number of mapWorker
        mapTask.ExecutableUri = uriDintuckerInitU;                                            //the uri of job
        mapTask.Resource.CPU = usageCPU;                                                    //cpu is 1*100
        mapTask.Resource.Memory = usageMemory;
        mapTask.RetryTimes = 5;                                                                //retry 5 times,  when failed
        mapTask.TaskWorkerClassName = "DintruckerInitUMapTask";                            //the class name of worker

        //set reduceTask信息
        FuxiTaskNode reduceTask = new FuxiTaskNode();
        reduceTask.Parameters.put("modRanks", XLibConstant.GSON.toJson(modRanks));
        reduceTask.Parameters.put("OutTable", outputInitU.toJson());
        reduceTask.Parameters.put("/SetLimit/core", "unlimited");

        // One reducer writes every mode partition of the initial U table.
        reduceTask.InstanceCount = 1;                                                        //number of reduceWorker
        reduceTask.ExecutableUri = uriDintuckerInitU;                                        //the uri of job
        reduceTask.Resource.CPU = usageCPU;                                                    //cpu is 1*100
        reduceTask.Resource.Memory = usageMemory;
        reduceTask.RetryTimes = 5;                                                            //retry 5 times, when failed
        reduceTask.TaskWorkerClassName = "DintuckerInitUReduceTask";                    //the class name of worker

        //struct mj
        mj.Description.Tasks.put("MapTask", mapTask);                //tags used for dependences
        mj.Description.Tasks.put("ReduceTask", reduceTask);
        mj.Description.Pipes = new FuxiPipeNode[2];

        mj.Description.Pipes[0] = new FuxiPipeNode();
        mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toReduceTask";
        mj.Description.Pipes[0].Destination.AccessPoint = "ReduceTask:fromMapTask";
        mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

        mj.Description.Pipes[1] = new FuxiPipeNode();
        mj.Description.Pipes[1].Source.AccessPoint = "MapTask:toReduceTask2";
        mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask:fromMapTask2";
        mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";

        mj.Description.HandleBrokenPipe = true;

        String json = XLibConstant.GSON.toJson(mj);
        String[] calcResult = new String[1];
        Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(json), calcResult);

        if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception(result.getStatus() + calcResult[0]);
        }
    }

    /**
     * True only when the table's meta names the dintucker model; a missing table throws instead of
     * returning false.
     */
    static boolean checkIsDinTuckerModel(String modelTableName) throws Exception {    //flag of "dintucker" of "xlibMeta"
        XLibMetaNode xlibMeta = getModelMeta(modelTableName);
        return xlibMeta.model.name == XLibMetaModelNode.ModelName.dintucker;
    }

    /**
     * Fails fast if the table is missing, then parses the stored meta JSON into an XLibMetaNode.
     */
    private static XLibMetaNode getModelMeta(final String modelTableName) throws Exception {
        if (!OdpsTable.exists(modelTableName)) {
            throw new Exception(modelTableName + " does not exist!");
        }

        String json = XLibMeta.getXlibMeta(modelTableName);
        return XLibConstant.GSON.fromJson(json, XLibMetaNode.class);
    }

    /**
     * Picks the number of prediction workers. Each of the tot batches costs the product over modes
     * of min(modRank, subTensorRank + batchSize/2), with integer halving, times coeff (nBagging ×
     * EM iterations). Example: modRanks {100,100}, sub-ranks {10,10} and batch 20 give 20 × 20 =
     * 400 per batch; 1000 batches × 50 is 2e7, about 0.146 time units, so 0.146/3 + 1 → 1 worker.
     */
    static long calcPredictInstCnt(long[] modRanks, long[] subTensorRanks, long batchSize, long tot, double coeff) {
        double singleCost = 1.0;

        for (int i = 0; i < subTensorRanks.length; ++i) {
            singleCost *= Math.min(modRanks[i], subTensorRanks[i] + (batchSize / 2));
        }
        double totCost = singleCost * tot * coeff;
        double delta = DEFAULT_PREDICT_COST_DELTA;
        double totTime = totCost / delta;
        long timeCnt = DEFAULT_MINIMUM_PREDICT_COST_TIME;
        long defaultMaxInstanceCount = DEFAULT_MAX_INSTANCE_COUNT;

        long instCnt = (long) (totTime / timeCnt + 1);

        // Fewer than 200 workers are returned directly but never more than the number of batches;
        // above 2000 the count is first divided by 4 and then capped at 2000.
        if (instCnt < 200) {
            return Math.min(tot, instCnt);
        } else if (instCnt > defaultMaxInstanceCount) {
            instCnt /= 4;
        }

        if (instCnt < 200) {
            return instCnt;
        } else {
            return Math.min(instCnt, defaultMaxInstanceCount);
        }
    }

    /**
     * Estimated MB for one prediction worker. The parts are the training records, U for every
     * mode, 10 sub-tensors sized min(sample rank + batchSize/2, mode rank) per mode, and this
     * worker's share of the predict records; the sum is multiplied by 1.1. instanceCount must be
     * non-zero, because the predict count is divided by it.
     */
    static long calcPredictCostMemory(long[] modRanks, long[] sampleTensorRanks, long[] coreRanks, long batchSize,
                                      long trainRecordCount, long predictRecordCount, int instanceCount) {

        int sub_tensor_num = DEFAULT_PREDICT_MEMORY_SUB_TENSOR_NUM;

        int nMod = modRanks.length;

        double ans = 0;

        ans += trainRecordCount * (nMod + 1.0) * 8.0;

        double uMemory = 0.0;
        for (int modIdx = 0; modIdx < nMod; ++modIdx) {
            uMemory += modRanks[modIdx] * 8.0 * coreRanks[modIdx];
        }
        ans += uMemory;

        double subMemory = 8.0 * sub_tensor_num;
        for (int modIdx = 0; modIdx < nMod; ++modIdx) {
            subMemory *= Math.min(sampleTensorRanks[modIdx] + batchSize / 2.0, modRanks[modIdx]);
        }
        ans += subMemory;

        // predictRecordCount / instanceCount is integer division before 1.0 is added; for example
        // 1001 records on 10 workers count as 101 records.
        ans += (predictRecordCount / instanceCount + 1.0) * (nMod + 1.0) * 8.0;

        return (long) (ans * DEFAULT_PREDICT_MEMORY_COEFF / 1024 / 1024);
    }

    /**
     * Uses every input partition and sizes the worker count automatically, signalled by
     * instanceCount 0.
     */
    public static void predict(String modelTableName, String predictTableName, int emIterNum, int nBagging,
                               int batchSize, long[] sampleTensorRanks, String outTableName,
                               String outPartition) throws Exception {
        predict(modelTableName, predictTableName, emIterNum, nBagging, batchSize, sampleTensorRanks, 0, outTableName,
                outPartition);
    }

    /**
     * Restricts the predict input to the given partitions and sizes the worker count
     * automatically.
     */
    public static void predict(String modelTableName, String predictTableName, String[] inputPartitions,
                               int emIterNum, int nBagging,
                               int batchSize, long[] sampleTensorRanks, String outTableName,
                               String outPartition) throws Exception {
        predict(modelTableName, predictTableName, inputPartitions, emIterNum, nBagging, batchSize, sampleTensorRanks, 0,
                outTableName, outPartition);
    }

    /**
     * Fixed worker count over the whole predict table; a value below 1 still means automatic
     * sizing.
     */
    public static void predict(String modelTableName, String predictTableName, int emIterNum, int nBagging,
                               int batchSize, long[] sampleTensorRanks, int instanceCount, String outTableName,
                               String outPartition) throws Exception {
        predict(modelTableName, predictTableName, null, emIterNum, nBagging, batchSize, sampleTensorRanks,
                instanceCount, outTableName, outPartition);
    }

    /**
     * Prediction entry point. It checks the meta tag and arguments, reloads CommonPara and
     * DinTuckerParam, and makes sure the predict table's mode columns have the types recorded at
     * training time. It then describes the model table's data, U and map partitions as job inputs,
     * sizes workers and memory, and launches the predict job. The output has the mode columns plus
     * a Double tensor_yval.
     */
    public static void predict(String modelTableName, String predictTableName, String[] inputPartitions,
                               int emIterNum, int nBagging, int batchSize,
                               long[] sampleTensorRanks, int instanceCount, String outTableName,
                               String outPartition) throws Exception {
        XLibMetaNode xlibMeta = getModelMeta(modelTableName);
        if (xlibMeta.model.name != XLibMetaModelNode.ModelName.dintucker)    //check : this is dintucker model
        {
            throw new Exception("model is not dintucker model!");
        }

        if (batchSize < 1) {
            throw new Exception("batchSize should be greater than zero.");
        }
        if (nBagging < 1) {
            throw new Exception("nBagging should be greater than zero.");
        }
        if (emIterNum < 1) {
            throw new Exception("emIterNum should be greater than zero.");
        }

        //read the commonPara of the modelTable(col: modRanks, modColnames, modColTypes, valColName, valColType)
        CommonPara cp = new CommonPara();
        cp.Load(modelTableName);

        String[] predictColNames = cp.modColnames;

        //read the dintuckerPara of the modelTable
        DinTuckerParam dp = DinTuckerParam.Load(modelTableName);

        int nMod = cp.modRanks.length;
        if (nMod != sampleTensorRanks.length) {
            throw new Exception(String.format("invalid sampleTensorRanks, its length should be %d", nMod));
        }
        // Sample ranks must lie in [2, mode rank] for every mode, the same bounds train enforces
        // on sub-tensor ranks.
        long[] coreRanks = new long[nMod];
        for (int i = 0; i < nMod; ++i) {
            // Each mode uses its own core rank; a model without them has one rank for every mode.
            coreRanks[i] = cp.coreRanks != null ? cp.coreRanks[i] : cp.coreRank;
            if (sampleTensorRanks[i] < 2) {
                throw new Exception("invalid sampleTensorRanks, it should be greater than 1.");
            }
            if (sampleTensorRanks[i] > cp.modRanks[i]) {
                throw new Exception(String.format("invalid sampleTensorRanks[%s], it should be less than [%s]",
                        TensorUtil.ArrayToString(sampleTensorRanks, ","),
                        TensorUtil.ArrayToString(cp.modRanks, ",")));
            }
        }

        //check the column types of the predict table
        OdpsTable predictTable = new OdpsTable(predictTableName);
        // The predict columns are the model's own mode column names, so the predict table must
        // contain every one of them with the same type, compared ignoring case.
        if (predictColNames.length != nMod) {
            throw new Exception("invalid predictTable; FeatureColumnLength is invalid.");
        }
        for (int i = 0; i < predictColNames.length; ++i) {
            if (!cp.modColTypes[i].equalsIgnoreCase(predictTable.getColTypeByName(predictColNames[i]))) {
                throw new Exception("invaid predictTable");
            }
        }

        //set modelPara
        ModelPara modelParam = new ModelPara();
        modelParam.dim = coreRanks;
        modelParam.offset = dp.offset;
        modelParam.sigma = dp.sigma;
        modelParam.noiseModel = dp.noiseModel;
        modelParam.var_total = emIterNum;
        modelParam.subsampleSize = sampleTensorRanks;

        // The indexed training data inside the model table is read from partition p=data as mod0 …
        // mod{n−1} plus u0.
        String[] trColNames = new String[nMod + 1];
        for (int i = 0; i < nMod; ++i)        //col names of train table
        {
            trColNames[i] = String.format("mod%d", i);
        }
        trColNames[nMod] = "u0";

        String[] trPartitions = new String[1];        //input partitions of train table
        trPartitions[0] = "p=data";
        OdpsInputData inputTrain = new OdpsInputData(modelTableName, trPartitions, trColNames);

        // The U columns span the model's largest core rank, the same width the train job wrote.
        String[] uColNames = new String[cp.coreRank];    //col names of the U table
        for (int i = 0; i < uColNames.length; ++i) {
            uColNames[i] = String.format("u%d", i);
        }

        String[] uPartitions = new String[nMod];
        for (int i = 0; i < nMod; ++i) {
            uPartitions[i] = String.format("p=mode%06d", i);
        }

        OdpsInputData inputU = new OdpsInputData(modelTableName, uPartitions, uColNames);
        String[] mapColNames = TensorUtil.MAP_COLUMN_NAMES;
        String[] mapPartitions = uPartitions;
        OdpsInputData inputMap = new OdpsInputData(modelTableName, mapPartitions, mapColNames);
        OdpsInputData inputPredict = new OdpsInputData(predictTableName, inputPartitions, predictColNames);

        // The output repeats each mode column with the predict table's own Java class; a class
        // lookup that returns null means the names do not match.
        OdpsTable ot = new OdpsTable(predictTableName);
        String[] rcolNames = new String[cp.modColnames.length + 1];    //col names of output predict table
        Class[] rcolTypes = new Class[cp.modColnames.length + 1];        //col types of output predict table
        for (int i = 0; i < cp.modColnames.length; ++i) {
            rcolNames[i] = cp.modColnames[i];
            rcolTypes[i] = ot.getColClassByName(cp.modColnames[i]);
            if (rcolTypes[i] == null) {
                throw new Exception("PredictTable ColNames and Model ColNames Not Match!");
            }
        }
        rcolNames[cp.modColnames.length] = "tensor_yval";
        rcolTypes[cp.modColnames.length] = Double.class;
        OdpsOutputData outputData = null;
        // With a partition the output goes to that partition; otherwise it is written to an
        // unpartitioned table.
        if (outPartition != null) {
            outputData = new OdpsOutputData(outTableName, new String[]{ outPartition }, rcolNames, rcolTypes);
        } else {
            outputData = new OdpsOutputData(outTableName, new String[]{}, rcolNames, rcolTypes);
        }

        // Number of batches, rounded up by +1: 1000 records in batches of 20 give 51.
        long tot = inputPredict.getRecordCount() / batchSize + 1;
        int instCnt = instanceCount;
        // A non-positive instanceCount means automatic sizing, and any result below 1 is raised to
        // 1 so the memory estimate never divides by zero.
        if (instCnt < 1) {
            instCnt = (int) calcPredictInstCnt(cp.modRanks, sampleTensorRanks, batchSize, tot,
                    ((double) nBagging) * emIterNum);
        }
        if (instCnt < 1) {
            instCnt = 1;
        }
        int cpu = 100;
        // Memory is the per-worker estimate in MB with a 2048 MB floor.
        int memory = (int) calcPredictCostMemory(cp.modRanks, sampleTensorRanks, coreRanks, batchSize,
                inputTrain.getRecordCount(), inputPredict.getRecordCount(), instCnt);
        if (memory < 2048) {
            memory = 2048;
        }

        predict(inputTrain.toJson(), inputMap.toJson(), inputU.toJson(), inputPredict.toJson(), cp.modRanks,
                nBagging, batchSize, dp.kernel, modelParam, outputData.toJson(), outPartition,
                instCnt, cpu, memory);
    }

    /**
     * Launches the map-only prediction job from inputs and outputs already serialized to JSON.
     * Each worker reads the model's training data, map and U, predicts its share of the batches
     * and writes to the output table itself, since there is no reduce task. subsampleSize must
     * have at least as many entries as modRanks.
     */
    public static void predict(String trainTableJson, String mapTableJson, String uTableJson,
                               String predictTableJson, long[] modRanks, int nBagging,
                               int batchSize, KernelParam kernelParam,
                               ModelPara modelPara, String outTableJson, String outPartition,
                               int instCnt, int cpu, int memory) throws Exception {
        String uri = PREDICT_URI;                                                        //the uri of job

        String modRanksStr = "";
        String SubSizeStr = "";
        // Both strings are built in one loop, e.g. modRanks {100,200} with sub sizes {10,20} give
        // "100,200" and "10,20".
        for (int i = 0; i < modRanks.length; ++i) {
            modRanksStr += String.valueOf(modRanks[i]);
            SubSizeStr += String.valueOf(modelPara.subsampleSize[i]);
            if (i != modRanks.length - 1) {
                modRanksStr += ",";
                SubSizeStr += ",";
            }
        }

        //set mapTask的参数
        FuxiJobNode mj = new FuxiJobNode();
        mj.Name = "dintucker_predict";

        FuxiTaskNode mapTask = new FuxiTaskNode();

        mapTask.Parameters.put("InstanceCount", instCnt);
        mapTask.Parameters.put("TrainTable", trainTableJson);
        mapTask.Parameters.put("MapTable", mapTableJson);
        mapTask.Parameters.put("PredictTable", predictTableJson);
        mapTask.Parameters.put("ModRanksStr", modRanksStr);
        mapTask.Parameters.put("coreRanks", TensorUtil.ArrayToString(modelPara.dim, ","));
        mapTask.Parameters.put("UTable", uTableJson);
        mapTask.Parameters.put("NBagging", String.valueOf(nBagging));
        mapTask.Parameters.put("BatchSize", String.valueOf(batchSize));

        mapTask.Parameters.put("OutTable", outTableJson);
        // OutPartition is sent only for partitioned output; when it is absent the worker gets no
        // such parameter.
        if (outPartition != null) {
            mapTask.Parameters.put("OutPartition", outPartition);
        }
        mapTask.Parameters.put("SubSizeStr", SubSizeStr);

        // Same parameter names as the train job, so the workers read the kernel and model settings
        // in one format.
        mapTask.Parameters.put("name", kernelParam.name);
        mapTask.Parameters.put("kreg", String.valueOf(kernelParam.kreg));
        mapTask.Parameters.put("tol", String.valueOf(kernelParam.tol));
        mapTask.Parameters.put("nu", String.valueOf(kernelParam.nu));
        mapTask.Parameters.put("phi", String.valueOf(kernelParam.phi));
        mapTask.Parameters.put("alpha", String.valueOf(kernelParam.alpha));
        mapTask.Parameters.put("gamma", String.valueOf(kernelParam.gamma));
        mapTask.Parameters.put("degree", String.valueOf(kernelParam.degree));
        mapTask.Parameters.put("taper", kernelParam.taper);
        mapTask.Parameters.put("theta", kernelParam.theta);
        mapTask.Parameters.put("sigma", String.valueOf(modelPara.sigma));
        mapTask.Parameters.put("sgd_iter_total", String.valueOf(modelPara.sgd_iter_total));
        mapTask.Parameters.put("learning_rate", String.valueOf(modelPara.learning_rate));
        mapTask.Parameters.put("strategy", String.valueOf(modelPara.strategy));
        mapTask.Parameters.put("var_total", String.valueOf(modelPara.var_total));
        mapTask.Parameters.put("var_em_total", String.valueOf(modelPara.var_em_total));
        mapTask.Parameters.put("stream_total", String.valueOf(modelPara.stream_total));
        mapTask.Parameters.put("kai", String.valueOf(modelPara.kai));
        mapTask.Parameters.put("tao0", String.valueOf(modelPara.tao0));
        mapTask.Parameters.put("eta0", String.valueOf(modelPara.eta0));
        mapTask.Parameters.put("offset", String.valueOf(modelPara.offset));
        mapTask.Parameters.put("lam", String.valueOf(modelPara.lam));
        mapTask.Parameters.put("noiseModel", modelPara.noiseModel);

        mapTask.Parameters.put("/SetLimit/core", "unlimited");

        mapTask.InstanceCount = instCnt;                                    //number of worker
        mapTask.ExecutableUri = PREDICT_URI;                                //the uri of job
        mapTask.Resource.CPU = cpu;                                        //cpu is cpu
        mapTask.Resource.Memory = memory;                                //memory is memory
        mapTask.RetryTimes = 5;                                            //retry 5 time, when failed
        mapTask.TaskWorkerClassName = "DintruckerPredictMapTask";    //the class name of worker

        //struct job
        mj.Description.Tasks.put("MapTask", mapTask);                    //tag used for dependences

        String json = XLibConstant.GSON.toJson(mj);

        String[] calcResult = new String[1];
        Instance.TaskStatus result = XLibExecutor.syncExec(new MRJson(json), calcResult);
        if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new Exception(result.getStatus() + calcResult[0]);
        }
    }
}
