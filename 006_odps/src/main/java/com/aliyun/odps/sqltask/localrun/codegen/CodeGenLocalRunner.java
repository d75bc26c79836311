/*
 * Runs an execution plan locally by turning its operators into generated Java code, compiling that
 * code at run time and invoking it. `buildOperations` walks every task's operator trees. It stores
 * one code-generating operation per operator id in the inherited `operations` map and records each
 * data edge both in the superclass and in a local ordered list. `processAllOperations` depends on
 * that state, so it must run afterwards. It sorts the ids topologically, writes and compiles the
 * sources of a driver plus every operation, and saves the plan bytes and settings as files. It
 * then loads the driver class and calls its `main` with those two file paths.
 */
package com.aliyun.odps.sqltask.localrun.codegen;

import alsario.odps.pot.DataSinkProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.FilterProtos;
import alsario.odps.pot.HashAggregateProtos;
import alsario.odps.pot.HashJoinProtos;
import alsario.odps.pot.LimitProtos;
import alsario.odps.pot.MergeJoinProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SelectProtos;
import alsario.odps.pot.Streamedaggregate;
import alsario.odps.pot.Streamlineread;
import alsario.odps.pot.Streamlinewrite;
import alsario.odps.pot.ValuesProtos;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.LocalRunner;
import com.aliyun.odps.sqltask.localrun.codegen.operation.CodeGenDataFilter;
import com.aliyun.odps.sqltask.localrun.codegen.operation.CodeGenDataLimit;
import com.aliyun.odps.sqltask.localrun.codegen.operation.CodeGenDataSelect;
import com.aliyun.odps.sqltask.localrun.codegen.operation.CodeGenDataSink;
import com.aliyun.odps.sqltask.localrun.codegen.operation.CodeGenDataSource;
import com.aliyun.odps.sqltask.localrun.codegen.operation.CodeGenDataValues;
import com.aliyun.odps.sqltask.localrun.codegen.operation.CodeGenHashAggregate;
import com.aliyun.odps.sqltask.localrun.codegen.operation.CodeGenStreamLineRead;
import com.aliyun.odps.sqltask.localrun.codegen.operation.CodeGenStreamLineWrite;
import com.aliyun.odps.sqltask.localrun.codegen.operation.CodeGenStreamedAggregate;
import com.aliyun.odps.sqltask.localrun.codegen.operation.join.CodeGenJoinOperation;
import com.aliyun.odps.sqltask.localrun.operation.DataOperation;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class CodeGenLocalRunner extends LocalRunner {

  /**
   * Filled by `processAllOperations`; the driver receives this order for construction and
   * processing.
   */
  private List<String> sortedOpNames;

  /**
   * Keeps the edges as ordered (parent, child) pairs in insertion order, the form
   * `topologicalSort` and `CodeGenDriver` consume.
   */
  private List<ImmutablePair<String, String>> operationDependencies = new ArrayList<>();

  public CodeGenLocalRunner(Pot.ExecutionPlan pot, Map<String, String> settings) {
    super(pot, settings);
  }

  @Override
  public int buildOperations() {
    Pot.TaskTree taskTree = pot.getPot();
    // Total operator count across all tasks, checked afterwards against the number of stored
    // operations.
    int sumOp = 0;
    for (int i = 0; i < taskTree.getTasksList().size(); i++) {
      Pot.Task task = taskTree.getTasks(i);
      sumOp += task.getOperatorTreeCount();
      for (int j = 0; j < task.getOperatorTreeCount(); j++) {
        Pot.PhysicalOperator operator = task.getOperatorTree(j);

        // A fresh map per operator: a copy of the runner settings plus the task id and that
        // operator's own entries.
        Map<String, Object> opSettings = new HashMap<>();
        opSettings.putAll(settings);
        opSettings.put("task.id", task.getId());
        DataOperation dataOp = null;
        String operationId = null;
        String parentId = null;
        // The checks are separate `if`s rather than `else if`s. For an operator of one kind, only
        // that kind's branch fills `operationId` and `dataOp`, and, for single-input kinds,
        // `parentId`. Values and data sources set no parent, so they get no incoming edge and
        // start the topological order.
        if (operator.hasValues()) {
          ValuesProtos.Values values = operator.getValues();
          opSettings.put("data.values", values);
          operationId = values.getId();
          opSettings.put("operator.id", operationId);
          dataOp = new CodeGenDataValues(opSettings);
          operations.put(operationId, dataOp);
        }
        if (operator.hasSelect()) {
          SelectProtos.Select select = operator.getSelect();
          opSettings.put("data.select", select);
          operationId = select.getId();
          opSettings.put("operator.id", operationId);
          dataOp = new CodeGenDataSelect(opSettings);
          operations.put(operationId, dataOp);
          parentId = select.getParentId();
        }
        // A join has several inputs, so its edges are added here directly and `parentId` stays
        // null. The left-most parent comes first, then each join item's parent.
        if (operator.hasHashJoin()) {
          HashJoinProtos.HashJoin hashJoin = operator.getHashJoin();
          opSettings.put("data.hash.join", hashJoin);
          operationId = hashJoin.getId();
          opSettings.put("operator.id", operationId);
          dataOp = CodeGenJoinOperation.createJoinOperation(opSettings);
          operations.put(operationId, dataOp);

          String leftParent = hashJoin.getLeftMostParent().getParentId();
          // Every join item becomes a dependency for a hash join, as for a merge join below.
          addOperationDependency(leftParent, hashJoin.getId());
          for (int k = 0; k < hashJoin.getJoinItemsCount(); k++) {
            String joinParent = hashJoin.getJoinItems(k).getParentId();
            addOperationDependency(joinParent, hashJoin.getId());
          }
        }
        if (operator.hasHashAggregate()) {
          HashAggregateProtos.HashAggregate hashAggregate = operator.getHashAggregate();
          opSettings.put("data.hash.aggregate", hashAggregate);
          operationId = hashAggregate.getId();
          opSettings.put("operator.id", operationId);
          dataOp = new CodeGenHashAggregate(opSettings);
          operations.put(operationId, dataOp);
          parentId = hashAggregate.getParentId();
        }
        // Like values, a data source is a leaf: no parent edge is recorded for it.
        if (operator.hasDataSource()) {
          DataSourceProtos.DataSource dataSource = operator.getDataSource();
          opSettings.put("data.source", dataSource);
          operationId = dataSource.getId();
          opSettings.put("operator.id", operationId);
          dataOp = new CodeGenDataSource(opSettings);
          operations.put(operationId, dataOp);
        }
        if (operator.hasDataSink()) {
          DataSinkProtos.DataSink dataSink = operator.getDataSink();
          opSettings.put("data.sink", dataSink);
          operationId = dataSink.getId();
          opSettings.put("instance.id", settings.get("instance.id"));
          opSettings.put("job.suffix", settings.get("job.suffix"));
          opSettings.put("operator.id", operationId);
          dataOp = new CodeGenDataSink(opSettings);
          operations.put(operationId, dataOp);
          parentId = dataSink.getParentId();
        }
        if (operator.hasFilter()) {
          FilterProtos.Filter filter = operator.getFilter();
          opSettings.put("data.filter", filter);
          operationId = filter.getId();
          opSettings.put("operator.id", operationId);
          dataOp = new CodeGenDataFilter(opSettings);
          operations.put(operationId, dataOp);
          parentId = filter.getParentId();
        }
        if (operator.hasStreamlineWrite()) {
          Streamlinewrite.StreamlineWrite write = operator.getStreamlineWrite();
          opSettings.put("data.stream.write", write);
          operationId = write.getId();
          opSettings.put("operator.id", operationId);
          opSettings.put("num.splits", this.settings.get("num.splits"));
          dataOp = new CodeGenStreamLineWrite(opSettings);
          operations.put(operationId, dataOp);
          parentId = write.getParentId();
        }
        if (operator.hasStreamlineRead()) {
          Streamlineread.StreamlineRead read = operator.getStreamlineRead();
          opSettings.put("data.stream.read", read);
          operationId = read.getId();
          opSettings.put("operator.id", operationId);
          dataOp = new CodeGenStreamLineRead(opSettings);
          operations.put(operationId, dataOp);
          parentId = read.getParentId();
        }
        if (operator.hasMergeJoin()) {
          MergeJoinProtos.MergeJoin mergeJoin = operator.getMergeJoin();
          opSettings.put("data.merge.join", mergeJoin);
          operationId = mergeJoin.getId();
          opSettings.put("operator.id", operationId);
          dataOp = CodeGenJoinOperation.createJoinOperation(opSettings);
          operations.put(operationId, dataOp);

          String leftParent = mergeJoin.getLeftMostParent().getParentId();
          addOperationDependency(leftParent, mergeJoin.getId());
          for (MergeJoinProtos.MergeJoin.JoinItems item : mergeJoin.getJoinItemsList()) {
            String joinParent = item.getParentId();
            addOperationDependency(joinParent, mergeJoin.getId());
          }
        }
        if (operator.hasStreamedAggregate()) {
          Streamedaggregate.StreamedAggregate streamedAggregate = operator.getStreamedAggregate();
          opSettings.put("streamed.aggregate", streamedAggregate);
          operationId = streamedAggregate.getId();
          opSettings.put("operator.id", operationId);
          dataOp = new CodeGenStreamedAggregate(opSettings);
          operations.put(operationId, dataOp);
          parentId = streamedAggregate.getParentId();
        }
        if (operator.hasLimit()) {
          LimitProtos.Limit limit = operator.getLimit();
          opSettings.put("data.limit", limit);
          operationId = limit.getId();
          opSettings.put("operator.id", operationId);
          dataOp = new CodeGenDataLimit(opSettings);
          operations.put(operationId, dataOp);
          parentId = limit.getParentId();
        }
        if (dataOp != null && operationId != null) {
          // `opTaskMap` ties each operation id to the task that contained it; the single-parent
          // edge is added only after the operation itself was stored.
          opTaskMap.put(operationId, task.getId());
          if (parentId != null) {
            addOperationDependency(parentId, operationId);
          }
        }
      }
    }
    // A smaller map means some operator was skipped or an id was duplicated, a null one a join no
    // generator takes; the run stops before any code is generated.
    if (operations.size() < sumOp || operations.containsValue(null)) {
      logger.logError("buildOperations operations size not equals operator num in taskTree!");
      return -1;
    }
    return 0;
  }

  @Override
  protected void addOperationDependency(String fromId, String toId) {
    // Both records receive every edge, in the same order.
    super.addOperationDependency(fromId, toId);
    operationDependencies.add(new ImmutablePair<>(fromId, toId));
  }

  @Override
  public int processAllOperations() {
    // One slot per operation plus one for the driver, which takes index 0.
    File[] javaFiles = new File[operations.size() + 1];
    int idx = 0;
    String instanceId = settings.get("instance.id");
    LocalRunConfigs configs = new LocalRunConfigs(instanceId);
    // Ids are read from the operations themselves, so the sort sees exactly the stored set.
    List<String> opNames = operations
        .values().stream().map(op -> op.getOperationId()).collect(Collectors.toList());
    sortedOpNames = topologicalSort(opNames, operationDependencies);
    CodeGenDriver driver = new CodeGenDriver(settings, sortedOpNames, operationDependencies);
    // `saveCode` writes the generator's source to its generated path, and the file reference then
    // points at that source.
    CodeGenUtils.saveCode(driver);
    javaFiles[idx++] = new File(driver.getGeneratedCodePath());
    for (Map.Entry<String, DataOperation> entry : operations.entrySet()) {
      DataOperation op = entry.getValue();
      // The cast relies on each stored operation also implementing `ICodeGenerator`.
      ICodeGenerator codeGen = (ICodeGenerator) op;
      CodeGenUtils.saveCode(codeGen);
      javaFiles[idx++] = new File(((ICodeGenerator) op).getGeneratedCodePath());
    }
    // All sources are compiled in one task, so the driver can refer to the operation classes
    // compiled alongside it.
    try (StandardJavaFileManager fileManager = ToolProvider.getSystemJavaCompiler()
        .getStandardFileManager(null, null, null);) {
      Iterable<? extends JavaFileObject> javaFileObjects =
          fileManager.getJavaFileObjects(javaFiles);
      DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
      // `-d` places the class files under the compile path, the same directory the class loader
      // below uses as its root.
      Iterable<String> options = Arrays.asList("-d", configs.getCompilePath());
      boolean success = ToolProvider.getSystemJavaCompiler().getTask(
          null,
          fileManager,
          diagnostics,
          options,
          null,
          javaFileObjects
      ).call();
      // On failure every diagnostic is logged and the method returns -1 before the plan or
      // settings are written or anything is run.
      if (!success) {
        logger.logError("Failed to compile code.");
        for (Diagnostic diagnostic : diagnostics.getDiagnostics()) {
          logger.logError("error code = " + diagnostic.getCode());
          logger.logError("error kind = " + diagnostic.getKind());
          logger.logError("line number = " + diagnostic.getLineNumber());
          logger.logError("column number = " + diagnostic.getColumnNumber());
          logger.logError("source code = " + diagnostic.getSource());
          logger.logError("error msg = " + diagnostic.getMessage(null));
        }
        return -1;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    String instanceRoot = configs.getInstanceRootPath();
    // The serialized plan and, below, the settings as JSON are written to the instance root; their
    // absolute paths become the driver's two arguments.
    File potFile = new File(instanceRoot, "pot.data");
    try (FileOutputStream fos = new FileOutputStream(potFile)) {
      fos.write(pot.toByteArray());
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    File settingFile = new File(instanceRoot, "settings.json");
    try (FileWriter writer = new FileWriter(settingFile);) {
      Gson gson = new Gson();
      String jsStr = gson.toJson(settings);
      writer.write(jsStr);
    } catch (IOException e) {
      e.printStackTrace();
    }
    File compilePath = new File(configs.getCompilePath());
    try {
      // A new loader per run over the compile path. Its parent is this class's loader, so the
      // generated classes resolve runner types such as `Pot` and `DataOperation` through it.
      ClassLoader loader = URLClassLoader.newInstance(
          new URL[]{compilePath.toURI().toURL()},
          getClass().getClassLoader()
      );
      String driverClassName = driver.getPackageName() + "." + driver.getClassName();
      // The `true` argument initializes the class, running its static initializers before `main`
      // is looked up.
      Class<?> clazz = Class.forName(driverClassName, true, loader);
      Method main = clazz.getMethod("main", String[].class);
      // The outer `Object[]` is `invoke`'s argument list and holds one element, the `String[]` for
      // `main`. Passing the bare `String[]` would spread its two paths as two separate arguments.
      Object[] params = {
          new String[]{
              potFile.getAbsolutePath(),
              settingFile.getAbsolutePath()
          }};
      // main is static, so the target is null; any failure inside it arrives as
      // InvocationTargetException, whose cause the job's status file reports, as LocalRunner's.
      main.invoke(null, params);
      // the job's status file, as the runner writes it after its operations
      dumpJobStatus(null);
    } catch (MalformedURLException | ClassNotFoundException | NoSuchMethodException
        | IllegalAccessException e) {
      e.printStackTrace();
      // Loader and reflection failures are wrapped in a `RuntimeException` so the status file
      // records them the same way as a failure inside `main`.
      dumpJobStatus(new RuntimeException(e.getMessage(), e));
      return -1;
    } catch (InvocationTargetException e) {
      e.printStackTrace();
      dumpJobStatus(new RuntimeException(e.getCause().getMessage(), e.getCause()));
      return -1;
    }
    // Reached only after the driver's `main` returned normally and the status was dumped.
    return 0;
  }

  // Orders the nodes so that each one comes after all nodes that have an edge to it.
  private List<String> topologicalSort(
      List<String> nodes,
      List<ImmutablePair<String, String>> edges
  ) {
    // Kahn's algorithm on in-degrees. For nodes A, B, C with edges (A,B), (B,C), (A,C): the
    // in-degrees start at 0, 1, 2. Taking A drops B to 0 and C to 1, taking B drops C to 0, and
    // the result is A, B, C.
    List<String> ret = new ArrayList<>(nodes.size());
    Map<String, Integer> inDegreees = new HashMap<>();
    nodes.forEach(node -> inDegreees.put(node, 0));
    for (int i = 0; i < edges.size(); i++) {
      String toNode = edges.get(i).getRight();
      Integer indeg = inDegreees.get(toNode);
      // A repeated edge is counted twice here and, below, decremented twice, so the counts still
      // balance.
      inDegreees.put(toNode, indeg + 1);
    }
    while (ret.size() < nodes.size()) {
      String nodeToAdd = null;
      // When several nodes have in-degree zero, the choice follows `HashMap` iteration order, not
      // input order.
      for (Map.Entry<String, Integer> entry : inDegreees.entrySet()) {
        if (entry.getValue() == 0) {
          nodeToAdd = entry.getKey();
          break;
        }
      }
      ret.add(nodeToAdd);
      // Removing the node keeps it from being picked again once its count is zero.
      inDegreees.remove(nodeToAdd);
      // update inDegrees
      String fromNode = nodeToAdd;
      edges.stream()
          .filter(edge -> edge.getLeft().equals(fromNode))
          .forEach(edge -> {
                String toNode = edge.getRight();
                int curDeg = inDegreees.get(toNode);
                // Each edge leaving the placed node lowers its target's count; a target reaching 0
                // becomes eligible in the next round.
                inDegreees.put(toNode, curDeg - 1);
              }
          );
    }
    return ret;
  }
}
