/*
 * Turns a compiled script into an OdpsDataJob and attaches execution plans to its task tree.
 * generate builds the job, then generatePlan walks each task and its dependencies with one shared
 * operation-id counter. Tasks with sinks get a RelNode logical plan converted to a pot physical
 * plan. Tasks without sinks carry a single DDL or operational op, which becomes their plan. A DML
 * task that has dependencies and a refiller in its sinks or DDLs is not planned at once; it gets a
 * deferred generator instead. initialize must run first.
 */
package com.aliyun.odps.compiler;

import alsario.odps.ddltask.Ddltask;
import alsario.odps.pot.Pot;

import com.aliyun.odps.compiler.compiler.CodeGenerator;
import com.aliyun.odps.compiler.compiler.CompilerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.tools.FrameworkConfig;

public class DataJobCodeGen extends TreeScanner<Void, Void> implements CodeGenerator {
  static final String[] SUPPORTED_FORMATS = {"midlot", "pot"};
  String defaultProject;
  Properties compileProperties;
  CompilerContext context;
  final String format;
  boolean isScriptMode;
  boolean disableColumnPruning;
  boolean verify; // 开启生成 pot 后校验 RelNode 转 pot 的有效性
  PotGenerator potGenerator;

  private DataJobCodeGen(String format) {
    this.format = format;
  }

  /**
   * Matches the format case-insensitively, so "POT" finds the pot generator, and returns null for
   * an unsupported format. Each call builds fresh generators, so the result has not been
   * initialized.
   */
  static DataJobCodeGen get(String format) {
    for (CodeGenerator generator : getGenerators()) {
      if (generator.getFormat().equalsIgnoreCase(format)) {
        return (DataJobCodeGen) generator;
      }
    }
    return null;
  }

  static Collection<CodeGenerator> getGenerators() {
    List<CodeGenerator> generators = new ArrayList<>();
    for (String format : SUPPORTED_FORMATS) {
      generators.add(new DataJobCodeGen(format));
    }
    return generators;
  }

  @Override
  public void initialize(CompilerContext context) {
    defaultProject = context.getCompileCommand().getDefaultProject();
    compileProperties = context.getCompileCommand().getProperties();
    this.context = context;
    isScriptMode = context.getCompileCommand().isScriptMode();
    disableColumnPruning = Boolean.parseBoolean(
        compileProperties.getProperty("odps.compiler.column.pruning.disabled", "false"));
    // An absent property parses as false, so verification is off by default.
    verify = Boolean.parseBoolean(compileProperties.getProperty("odps.compiler.verify"));
    potGenerator = PotGenerator.create(context);
  }

  @Override
  public String getFormat() {
    return format;
  }

  @Override
  public DataJobCodeOutput generate(Script script) {
    DataTaskGen dataTaskGen = new DataTaskGen(context, !disableColumnPruning);
    OdpsDataJob dataJob = dataTaskGen.generate(script);
    if (dataJob == null) {
      return null;
    }
    // The one-element array is a mutable op-id counter, starting at zero, shared by every task's
    // plan.
    generatePlan(dataJob, new int[1]);
    return new DataJobCodeOutput(dataJob);
  }

  void generatePlan(OdpsDataJob job, int[] opId) {
    generatePlan(job.root, opId, compileProperties, job.getDetail().flightingInfo);
  }

  void generatePlan(OdpsDataTask task, int[] opId, Properties props, String flightingInfo) {
    if (task.sinks != null && !task.sinks.isEmpty()) {
      boolean freeze = !needRefill(task) || context.getCompileCommand().isRunningInStudio();
      generateDmlTaskPlan(task, opId, props, flightingInfo, freeze);
    }
    else {
      // A task without sinks must hold exactly one op. Ops other than DdlTaskOp and OperationalOp
      // get no physical plan here.
      assert task.ddls.size() == 1;
      DataOp dataOp = task.ddls.get(0);
      DdlLotBuilder ddlLotBuilder = new DdlLotBuilder(defaultProject);
      if (dataOp instanceof DdlTaskOp) {
        List<Ddltask.DDLTaskPB> ddlTasks = ddlLotBuilder.generateLots((DdlTaskOp) dataOp);
        assert ddlTasks.size() == 1; // 目前只支持一个 DDL 生成一个 Task
        TreeExt.setPhysicalPlan(task, new DdlExecutionPlan(ddlTasks.get(0)));
      }
      else if (dataOp instanceof OperationalOp) {
        OperationalResultBuilder builder = new OperationalResultBuilder(this.context);
        List<ExecutionPlan> operationalTasks = builder.generateResults((OperationalOp) dataOp);
        assert operationalTasks.size() == 1;
        TreeExt.setPhysicalPlan(task, operationalTasks.get(0));
      }
    }

    if (task.dependencies != null && !task.dependencies.isEmpty()) {
      for (OdpsDataTask dependency : task.dependencies) {
        // Dependencies receive the caller's props, not the copy that carries this task's
        // plan.seqid.
        generatePlan(dependency, opId, props, flightingInfo);
      }
    }
  }

  void generateDmlTaskPlan(OdpsDataTask task, int[] opId, Properties oriProps, String flightingInfo, final boolean freeze) {
    // Copies the properties so that the plan.seqid set for this task does not leak into the shared
    // properties or into sibling tasks.
    Properties props = new Properties();
    props.putAll(oriProps);
    props.put("plan.seqid", task.getSeqId());
    context.getCompileCommand().getScratchDir().setPlanId(task.getSeqId());
    if (!freeze) {
      // The task itself is recorded as its logical plan. When the deferred generator runs with
      // freeze true, it builds the RelNode plan without deferring again.
      TreeExt.setLogicalPlan(task, task);
      TreeExt.setPhysicalPlanGenerator(task, new Consumer<OdpsDataTask>() {
        @Override
        public void accept(OdpsDataTask odpsDataTask) {
          DataJobCodeGen.this.generateDmlTaskPlan(odpsDataTask, opId, props, flightingInfo, true);
        }
      });
    }
    else {
      generateDmlTaskPlanRel(task, opId, props, flightingInfo);
    }
  }

  void generateDmlTaskPlanRel(OdpsDataTask task, int[] opId, Properties props, String flightingInfo) {
    RelNodeExecutionPlan[] logicalPlan = new RelNodeExecutionPlan[1];
    // Ids continue after the last one used: an opId[0] of 5 makes this task's first op 6, and
    // opId[0] then takes the builder's final sequence id.
    int initOpId = opId[0] + 1;
    Pot.ExecutionPlan pot = toPhysicalPlan(((config, cluster) -> {
      RelNodeBuilder builder = new RelNodeBuilder(defaultProject, initOpId, context, props, flightingInfo, config, cluster);
      RelNode node = builder.build(task);
      opId[0] = builder.opSeqId;
      // If the builder callback runs more than once, each run restarts at initOpId and only the
      // first RelNode is recorded as the logical plan.
      if (logicalPlan[0] == null) {
        logicalPlan[0] = new RelNodeExecutionPlan(node);
        TreeExt.setLogicalPlan(task, logicalPlan[0]); // 设置逻辑结构（RelNode）
      }
      return node;
    }), verify);

    // With no pot, the task keeps its logical plan but gets no physical plan.
    if (pot == null)
      return;

    TreeExt.setPhysicalPlan(task, new PotExecutionPlan(pot)); // 设置物理结构（pot）
  }

  private static boolean needRefill(OdpsDataTask dataTask) {
    if (dataTask.dependencies == null || dataTask.dependencies.isEmpty()) {
      return false;
    }
    boolean[] needRefill = new boolean[1];
    TreeScanner<Void, Void> searchRefiller = new TreeScanner<Void, Void>() {
      @Override
      public Void scan(SyntaxTreeNode t, Void v) {
        // Stops descending once a refiller is found, so the scan ends early.
        if (t == null || needRefill[0])
          return null;
        if (TreeExt.refiller(t) != null) {
          needRefill[0] = true;
        }
        else {
          super.scan(t, v);
        }
        return null;
      }
    };
    dataTask.sinks.accept(searchRefiller, null);
    dataTask.ddls.accept(searchRefiller, null);
    return needRefill[0];
  }

  Pot.ExecutionPlan toPhysicalPlan(BiFunction<FrameworkConfig, RelOptCluster, RelNode> relNodeBuilder, boolean verify) {
    return potGenerator.generate(relNodeBuilder, verify, context);
  }
}
