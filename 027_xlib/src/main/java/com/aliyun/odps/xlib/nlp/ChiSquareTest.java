/*
 * Runs a chi-square feature test on an ODPS table as a four-stage distributed job. calc validates
 * the column arguments, projects the category, document and word columns, sizes the job from the
 * input data, then builds a job description and runs it synchronously. getOutputTableJson fixes
 * the result schema (category, feature, x2), and getFuxiMRJobJson wires MapTask into two branches,
 * CategoryWordTask and CategoryDocTask, which both feed ReduceTask. Column positions travel to the
 * tasks through a CategoryInfo, and calc throws if the job finishes with any status other than
 * SUCCESS.
 */
package com.aliyun.odps.xlib.nlp;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiJobNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiPipeNode;
import com.aliyun.odps.xlib.common.taskexecutor.FuxiTaskNode;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ChiSquareTest {

    /**
     * Same as the full overload with a null listener.
     */
    public static void calc(String inputTableName, String[] inputPartitions, String docColName, String categoryColName, String wordColName, String outputTableName, String outputPartition)
            throws Exception {
        calc(inputTableName, inputPartitions, docColName, categoryColName, wordColName, outputTableName, outputPartition, null);
    }

    /**
     * Throws on any null or empty table or column name before the input table is opened; the
     * partition arguments are not checked here.
     */
    public static void calc(String inputTableName, String[] inputPartitions, String docColName, String categoryColName, String wordColName, String outputTableName, String outputPartition, JobEventListener jel)
            throws Exception {
        final String jobName = "nlp_chi_square_mr";
          if (null == inputTableName || inputTableName.isEmpty())
              throw new Exception("inputTableName is null or empty!");

          if (null == outputTableName || outputTableName.isEmpty())
              throw new Exception("outputTableName is null or empty!");

        if (null == categoryColName || categoryColName.isEmpty())
            throw new Exception("categoryColName is null or empty!");

        if (null == docColName || docColName.isEmpty())
            throw new Exception("docColName is null or empty!");

        if (null == wordColName || wordColName.isEmpty())
            throw new Exception("wordColName is null or empty!");

        OdpsTable inTable = new OdpsTable(inputTableName);

        Class<?>[] colTypes = inTable.getTypes();
        String[] colNames = inTable.getColNames();
        if (null == colNames || colNames.length == 0)
            throw new Exception("inputTableName's column number is zero!");

        // Only the word column goes through the type check; the category column's class is instead
        // carried into the output schema.
        NLPUtil.checkType(inTable, new String[]{wordColName});

        // The order of names fixes the projection: position 0 is the category, 1 the document and
        // 2 the word column, which is why CategoryInfo gets indexes 0 and 1 below rather than
        // table positions.
        int[] selectedColIndex = NLPUtil.getColIndex(colNames, categoryColName, docColName, wordColName);
        if (null == selectedColIndex || selectedColIndex.length == 0) {
            throw new Exception("selectedColIndex's column number is zero!");
        }

        OdpsInputData inputTableData = new OdpsInputData(inputTableName, inputPartitions, selectedColIndex);
        // A row count of zero or less, including selected partitions that hold no rows, stops the
        // call before any job is submitted.
        long rowSize = inputTableData.getRowSize();

        if (null == inputTableData || rowSize <= 0) {
            throw new Exception(inputTableName + " does not have data!");
        }

        // selectedColIndex holds positions in the full table, so its first entry indexes colTypes;
        // a category at table column 4, for example, gives colTypes[4].
        int categoryColIndex = selectedColIndex[0];
        Class<?> categoryColType = colTypes[categoryColIndex];

        CategoryInfo categoryInfo = new CategoryInfo();
        categoryInfo.setCategoryColName(categoryColName);
        categoryInfo.setCategoryColIndex(0);
        // When no class is found the type name stays null, and ReduceTask then receives a null
        // CategoryColType.
        if (categoryColType != null) {
            categoryInfo.setCategoryColType(NLPUtil.getStringType(categoryColType));
        }
        categoryInfo.setDocColIndex(1);

        // The instance count and memory estimated here are shared by all four tasks, so every
        // stage runs with the same parallelism and memory.
        MRResourceEstimater.MRResource resource = MRResourceEstimater.calc(inputTableData, 0, "");
        int instanceCount = resource.instanceCount;
        int usageMemory = resource.usageMemory;

        String inputTableJson = inputTableData.toJson();
        String outputTableJson = getOutputTableJson(outputTableName, outputPartition, categoryColType, categoryColName);
        MRJson jsonMR = getFuxiMRJobJson(jobName, instanceCount, usageMemory, inputTableJson, outputTableJson, outputPartition, categoryInfo);

// 调用mr job
        String[] calcResult = new String[1];
        // calcResult is a one-slot out array whose first entry becomes the message of the failure
        // exception below.
        Instance.TaskStatus res = XLibExecutor.syncExec(jsonMR, calcResult);

// check result
        if (Instance.TaskStatus.Status.SUCCESS != res.getStatus()) {
            throw new Exception(jobName + "@Run Failed : " + calcResult[0]);
        }

    }

    /**
     * Keeping the input's category class and name in the first column means the result carries the
     * category exactly as typed in the input table.
     */
    private static String getOutputTableJson(String outputTableName, String outputPartition, Class<?> categoryColType, String categoryColName) throws Exception {
        // 第一列为类别，第二列为特征,第三列为卡方值
        // 第一列的类型和名称根据类别列决定
        int outputCols = 3;
        Class<?>[] outputColTypes = new Class<?>[outputCols];
        outputColTypes[0] = categoryColType;
        outputColTypes[1] = String.class;
        outputColTypes[2] = Double.class;
        String[] outputColNames = new String[outputCols];
        outputColNames[0] = categoryColName;
        outputColNames[1] = "feature";
        outputColNames[2] = "x2";
        return NLPUtil.getOutputTableJson(outputTableName, outputColNames, outputColTypes, outputPartition);
    }

    /**
     * All four tasks run the same executable with 100 CPU, the estimated memory and three retries,
     * and differ only by TaskWorkerClassName and parameters: only MapTask gets the input table
     * JSON and column positions, and only ReduceTask gets the output table, partition and category
     * type.
     */
    private static MRJson getFuxiMRJobJson(String jobName, int instanceCount, int usageMemory, String inputTableJson,
                                           String outputTableJson, String outputPartition, CategoryInfo categoryInfo) throws Exception {

        final String InputTableJson = "InputTableJson";
        final String OutputTableJson = "OutputTableJson";
        final String OutputPartition = "OutputPartition";
        final String InstanceCount = "InstanceCount";
        final String CategoryColName = "CategoryColName";
        final String CategoryColIndex = "CategoryColIndex";
        final String CategoryColType = "CategoryColType";
        final String DocColIndex = "DocColIndex";

        final String ReduceInstanceCount = "ReduceInstanceCount";

        FuxiJobNode mj = new FuxiJobNode();
        mj.Name = jobName;

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        String executableUri = "package://odps_xlib_mrd_b/nlp_chi_square_mr";
        int usageCPU = 100;

        FuxiTaskNode mapTask = new FuxiTaskNode();
        final String mapTaskName = "ChiSquareTestMapTask";
        final int mapInstanceNum = instanceCount;

        // calc always sets the index to 0, so for its calls this parameter is always written; an
        // index of -1 would leave CategoryColIndex out.
        if (categoryInfo.getCategoryColIndex() != -1) {
            mapTask.Parameters.put(CategoryColIndex, String.valueOf(categoryInfo.getCategoryColIndex()));
        }
        mapTask.Parameters.put(CategoryColName, categoryInfo.getCategoryColName());
        mapTask.Parameters.put(DocColIndex, categoryInfo.getDocColIndex());
        mapTask.Parameters.put(InputTableJson, inputTableJson);

        // The parameter and the scheduling field both come from mapInstanceNum, so they cannot
        // differ.
        mapTask.Parameters.put(InstanceCount, mapInstanceNum);
        mapTask.InstanceCount = mapInstanceNum;

        mapTask.ExecutableUri = executableUri;
        mapTask.Resource.CPU = usageCPU;
        mapTask.Resource.Memory = usageMemory;
        mapTask.RetryTimes = 3;
        mapTask.TaskWorkerClassName = mapTaskName;

        FuxiTaskNode categoryWordTask = new FuxiTaskNode();
        final String categoryWordTaskName = "ChiSquareTestCategoryWordTask";
        final int categoryWordInstanceNum = instanceCount;

        categoryWordTask.Parameters.put(InstanceCount, categoryWordInstanceNum);
        categoryWordTask.InstanceCount = categoryWordInstanceNum;

        categoryWordTask.ExecutableUri = executableUri;
        categoryWordTask.Resource.CPU = usageCPU;
        categoryWordTask.Resource.Memory = usageMemory;
        categoryWordTask.RetryTimes = 3;
        categoryWordTask.TaskWorkerClassName = categoryWordTaskName;

        FuxiTaskNode reduceTask = new FuxiTaskNode();
        final String reduceTaskName = "ChiSquareTestReduceTask";
        final int reduceInstanceNum = instanceCount;

        reduceTask.Parameters.put(OutputTableJson, outputTableJson);
        reduceTask.Parameters.put(OutputPartition, outputPartition);

        reduceTask.Parameters.put(InstanceCount, reduceInstanceNum);
        reduceTask.Parameters.put(CategoryColType, categoryInfo.getCategoryColType());
        reduceTask.InstanceCount = reduceInstanceNum;

        reduceTask.ExecutableUri = executableUri;
        reduceTask.Resource.CPU = usageCPU;
        reduceTask.Resource.Memory = usageMemory;
        reduceTask.RetryTimes = 3;
        reduceTask.TaskWorkerClassName = reduceTaskName;

        FuxiTaskNode categoryDocTask = new FuxiTaskNode();
        final String categoryDocTaskName = "ChiSquareTestCategoryDocTask";
        final int categoryDocInstanceNum = instanceCount;

        categoryDocTask.Parameters.put(InstanceCount, categoryDocInstanceNum);
        // CategoryDocTask is the only task told the reducer's instance count, which like every
        // stage equals instanceCount.
        categoryDocTask.Parameters.put(ReduceInstanceCount, reduceInstanceNum);
        categoryDocTask.InstanceCount = categoryDocInstanceNum;

        categoryDocTask.ExecutableUri = executableUri;
        categoryDocTask.Resource.CPU = usageCPU;
        categoryDocTask.Resource.Memory = usageMemory;
        categoryDocTask.RetryTimes = 3;
        categoryDocTask.TaskWorkerClassName = categoryDocTaskName;

        // These task keys are the prefixes of the AccessPoint strings below, such as
        // "MapTask:toCategoryWordTask", so renaming a task means renaming its pipe endpoints too.
        mj.Description.Tasks.put("MapTask", mapTask);
        mj.Description.Tasks.put("CategoryWordTask", categoryWordTask);
        mj.Description.Tasks.put("CategoryDocTask", categoryDocTask);
        mj.Description.Tasks.put("ReduceTask", reduceTask);

        // The four pipes form two branches: MapTask to CategoryDocTask to ReduceTask, and MapTask
        // to CategoryWordTask to ReduceTask, so ReduceTask consumes both branches; every pipe uses
        // MODE_MAP_REDUCE.
        mj.Description.Pipes = new FuxiPipeNode[4];
        mj.Description.Pipes[0] = new FuxiPipeNode();
        mj.Description.Pipes[0].Source.AccessPoint = "MapTask:toCategoryDocTask";
        mj.Description.Pipes[0].Destination.AccessPoint = "CategoryDocTask:fromMapTask2";
        mj.Description.Pipes[0].Mode = "MODE_MAP_REDUCE";

        mj.Description.Pipes[1] = new FuxiPipeNode();
        mj.Description.Pipes[1].Source.AccessPoint = "CategoryDocTask:toReduceTask2";
        mj.Description.Pipes[1].Destination.AccessPoint = "ReduceTask:fromCategoryDocTask";
        mj.Description.Pipes[1].Mode = "MODE_MAP_REDUCE";

        mj.Description.Pipes[2] = new FuxiPipeNode();
        mj.Description.Pipes[2].Source.AccessPoint = "MapTask:toCategoryWordTask";
        mj.Description.Pipes[2].Destination.AccessPoint = "CategoryWordTask:fromMapTask";
        mj.Description.Pipes[2].Mode = "MODE_MAP_REDUCE";

        mj.Description.Pipes[3] = new FuxiPipeNode();
        mj.Description.Pipes[3].Source.AccessPoint = "CategoryWordTask:toReduceTask";
        mj.Description.Pipes[3].Destination.AccessPoint = "ReduceTask:fromCategoryWordTask";
        mj.Description.Pipes[3].Mode = "MODE_MAP_REDUCE";

        // With HTML escaping disabled, Gson keeps characters such as '<', '>', '=' and '&'
        // literal, including inside the nested table JSON strings.
        return new MRJson(gson.toJson(mj));
    }
}
