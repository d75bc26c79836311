/*
 * Runs a task tree in rounds. Each pruneLeafTasks collects the tasks whose dependencies are all
 * pruned, freezes them and marks them pruned. Freezing fills in earlier results through refillers,
 * then runs the task's physical plan generator once. The caller runs those tasks and passes their
 * results to finishTasksWithResults in the same order. hasPendingTasks becomes false once the root
 * has been pruned.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class OdpsTaskDriver implements TaskDriver {
  OdpsDataTask root;
  List<OdpsDataTask> tasks;
  List<OdpsDataTask> leafTasks;
  /**
   * Results of finished tasks keyed by task id; refillers read them when later tasks are frozen.
   */
  public Map<String, Object> taskResults = new HashMap<>();
  Set<String> prunedTaskIds = new HashSet<>();
  CompilerContext ctx;
  /**
   * Set in initialize: AST tags are cleaned from pruned tasks unless the compile command is in API
   * mode.
   */
  private boolean cleanAst;

  public OdpsTaskDriver(OdpsDataJob job) {
    root = job.root;
  }

  @Override
  public boolean hasPendingTasks() {
    return !prunedTaskIds.contains(root.getId());
  }

  @Override
  public List<? extends DataTask> pruneLeafTasks() {
    leafTasks = new ArrayList<>();
    findLeaves(root, leafTasks);
    for (OdpsDataTask leaf : leafTasks) {
      freeze(leaf);
      if (cleanAst) {
        AstTagCleaner.clean(leaf);
      }
      prunedTaskIds.add(leaf.getId());
    }
    return leafTasks;
  }

  /**
   * Depth-first walk; a task shared by several parents is added to leaves only once.
   */
  void findLeaves(OdpsDataTask dataTask, List<OdpsDataTask> leaves) {
    List<? extends DataTask> dependencies = dataTask.getDependencies();
    boolean hasPendingDependency = false;
    if (dependencies != null) {
      for (DataTask dependency : dependencies) {
        String id = dependency.getId();
        if (prunedTaskIds.contains(id)) {
          continue;
        }
        hasPendingDependency = true;
        findLeaves((OdpsDataTask)dependency, leaves);
      }
    }
    if (!hasPendingDependency && !leaves.contains(dataTask)) {
      leaves.add(dataTask);
    }
  }

  @Override
  public void finishTasksWithResults(List<String> taskResults) {
    // Results must align by index with leafTasks from the latest prune.
    assert taskResults.size() == leafTasks.size();
    for (int i = 0; i < leafTasks.size(); ++i) {
      DataTask leafTask = leafTasks.get(i);
      String id = leafTask.getId();
      assert prunedTaskIds.contains(id);
      this.taskResults.put(id, taskResults.get(i));
    }
  }

  @Override
  public CompilerContext getCompilerContext() {
    return ctx;
  }

  /**
   * The generator is cleared after use, so freezing the same task again does not rebuild its plan.
   */
  void freeze(OdpsDataTask task) {
    Consumer<OdpsDataTask> physicalPlanGenerator = TreeExt.physicalPlanGenerator(task);
    if (physicalPlanGenerator != null) {
      refillTask(task);
      physicalPlanGenerator.accept(task);
      TreeExt.setPhysicalPlanGenerator(task, null);
    }
  }

  void refillTask(OdpsDataTask task) {
    //filling result
    task.accept(new TreeScanner<Void, Void>() {
      @Override
      public Void scan(SyntaxTreeNode t, Void v) {
        if (t == null) {
          return null;
        }
        super.scan(t, v);
        TaskRefiller refiller = TreeExt.refiller(t);
        if (refiller != null) {
          refiller.initialize(OdpsTaskDriver.this.ctx);
          refiller.refill(t, OdpsTaskDriver.this.taskResults);
          TreeExt.setRefiller(t, null);
        }
        return null;
      }
    }, null);
  }

  @Override
  public void initialize(CompilerContext context) {
    this.ctx = context;
    this.cleanAst = !context.getCompileCommand().isApiMode();
  }

  @Override
  public byte[] plan2ByteArray() {
    // Serializes the whole tree starting from the root.
    return PbDataTaskBuilder.build(root, null).toByteArray();
  }

  @Override
  public DataTask getRoot() {
    return root;
  }  
}
