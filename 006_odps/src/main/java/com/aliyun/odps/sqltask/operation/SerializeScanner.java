/*
 * Saves an action tree for failover and restores it. serialize() records the root id and walks the
 * tree depth first, storing each action's JSON and its child links in one SerializedFailoverInfo.
 * deserialize() rebuilds each action from its stored class name. For each FuxiAction it also
 * rebuilds the plan's scratch directory from the instance profile files, then relinks the children
 * and returns the root. loadFailOverInfo reads the stored failover info through TaskMetaManager.
 */
package com.aliyun.odps.sqltask.operation;

import alsario.odps.pot.Pot;

import com.aliyun.odps.compiler.util.IOUtil;
import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.fs.Path;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.TaskFailOverInfo;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.ContextHelper;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.ScratchDirManager;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.operation.action.AnalyzePersistAction;
import com.aliyun.odps.sqltask.operation.action.DdlAction;
import com.aliyun.odps.sqltask.operation.action.FreeRideStatsAction;
import com.aliyun.odps.sqltask.operation.action.FuxiAction;
import com.aliyun.odps.sqltask.operation.action.MergeAction;
import com.aliyun.odps.sqltask.operation.action.PlanAction;
import com.aliyun.odps.sqltask.operation.action.PureDdlAction;
import com.aliyun.odps.sqltask.operation.action.SelectAction;
import com.aliyun.odps.sqltask.operation.action.SqlAction;
import com.aliyun.odps.sqltask.project.TaskMetaManager;
import com.google.gson.Gson;
import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Flattens an action tree into id:class-name-to-JSON entries plus parent-to-child id links, and
 * rebuilds it for failover.
 */
public class SerializeScanner implements SqlActionVisitor<Void, Void> {

  /**
   * Holds the output of every scan; repeated serialize calls on one scanner add to the same maps
   * and overwrite the root id.
   */
  private SerializedFailoverInfo serializedFailoverInfo;

  /**
   * Returns null when the read throws (logged at info level) or when nothing is stored; otherwise
   * it parses the JSON into TaskFailOverInfo.
   */
  public static TaskFailOverInfo loadFailOverInfo(Logger logger) {
    Context context = Context.getInstance();

    String failOverInfo = null;
    try {
      failOverInfo = TaskMetaManager.readFailOverInfo(
          context.getProjectName(),
          context.getInstanceId(),
          context.getTaskName());
    } catch (Exception t) {
      logger.logInfo("Didn't get failOverInfo " +t.getMessage());
      return null;
    }
    if (failOverInfo == null) {
      logger.logInfo("Didn't get failOverInfo");
      return null;
    }
    return JsonHelper.create().fromJson(failOverInfo, TaskFailOverInfo.class);
  }

  public SerializeScanner() {
    serializedFailoverInfo = new SerializedFailoverInfo();
  }

  public SerializedFailoverInfo getResult() {
    return serializedFailoverInfo;
  }

  /**
   * Every visit overload sends its action to scan, so all action subtypes are stored the same way;
   * the second argument is ignored.
   */
  @Override
  public Void visit(SqlAction action, Void aVoid) {
    scan(action);
    return null;
  }

  @Override
  public Void visit(DdlAction action, Void aVoid) {
    scan(action);
    return null;
  }

  @Override
  public Void visit(MergeAction action, Void aVoid) {
    scan(action);
    return null;
  }

  @Override
  public Void visit(FuxiAction action, Void aVoid) {
    scan(action);
    return null;
  }

  @Override
  public Void visit(PlanAction action, Void aVoid) {
    scan(action);
    return null;
  }

  @Override
  public Void visit(SelectAction action, Void aVoid) {
    scan(action);
    return null;
  }

  @Override
  public Void visit(FreeRideStatsAction action, Void aVoid) {
    scan(action);
    return null;
  }

  @Override
  public Void visit(PureDdlAction action, Void aVoid) {
    scan(action);
    return null;
  }

  @Override
  public Void visit(AnalyzePersistAction action, Void aVoid) {
    scan(action);
    return null;
  }

  /**
   * Serialization and deserialization share this one Gson from JsonHelper, so both sides use the
   * same JSON settings.
   */
  private static transient Gson json = JsonHelper.create();

  private void scan(SqlAction action) {
    // The key carries the concrete class name because the JSON alone does not say which subclass
    // to build. For example, FuxiAction id 3 gets the key
    // "3:com.aliyun.odps.sqltask.operation.action.FuxiAction".
    String clzName = action.getClass().getName();
    serializedFailoverInfo.actionsJsonStr.put(action.getIdentifier() + ":" + clzName,
        json.toJson(action));
    if (action.getChildren() == null) {
      return;
    }
    for (SqlAction child : action.getChildren()) {
      // Null children are skipped and no link is recorded for them.
      if (child == null) {
        continue;
      }
      // Keyed by parent id; a parent with several children keeps each child link in order.
      serializedFailoverInfo.parentToChildRelationship.computeIfAbsent(action.getIdentifier(),
          k -> new ArrayList<>()).add(child.getIdentifier());
      // Recursion stores the child's own subtree right after its link, so the keys come out in
      // depth-first order.
      scan(child);
    }
  }

  public void serialize(SqlAction root) {
    // The root id is stored before the walk; deserialize uses it to choose which rebuilt action to
    // return.
    serializedFailoverInfo.rootActionIdentifier = root.getIdentifier();
    visit(root, null);
  }

  public static SqlAction deserialize(SerializedFailoverInfo input,
      Map<String, String> instanceProfilePaths) throws ClassNotFoundException {
    Map<Integer, SqlAction> actions = new HashMap<>();

    for (Map.Entry<String, String> entry : input.actionsJsonStr.entrySet()) {
      // The class name is the text after the first colon. The id prefix is not parsed, because the
      // id is read back from the rebuilt object.
      Class<?> aClass = Class.forName(entry.getKey().substring(entry.getKey().indexOf(':') + 1));
      Type typeOfClass = aClass;
      SqlAction sqlAction = json.fromJson(entry.getValue(), typeOfClass);
      actions.put(sqlAction.getIdentifier(), sqlAction);
      // Exact class comparison, so only plain FuxiAction entries, and not subclasses, rebuild
      // scratch files.
      if (typeOfClass.equals(FuxiAction.class)) {
        FuxiAction action = (FuxiAction) sqlAction;

        Context context = Context.getInstance();
        // The plan count becomes planId + 1, so planId 4 gives 5. Each FuxiAction entry sets it
        // again, so the last one in map order decides.
        ContextHelper.setPlanCount(context, (action.getPlanId() + 1));

        ScratchDirManager
            scratchDirManager =
            new ScratchDirManager(context.getScratchDir(),
                String.valueOf(action.getPlanId()));
        // The plan environment and job directory are built first, so the conf, info and pot files
        // below have somewhere to go.
        scratchDirManager.constructEnvironment();
        scratchDirManager.constructJobDir(action.mJobName);
        try {
          FileSystem panguFileSystem = DependencyProvider.getDependencyFactory()
              .getPanguFileSystem();

          scratchDirManager.saveJobConf(action.mJobName, action.jobConf);
          scratchDirManager.saveJobInfo(action.mJobName, action.jobInfo);


          //fixme test3: planConf
          String test3confStr =
              com.aliyun.odps.compiler.util.IOUtil.readFullText(new java.io.InputStreamReader(
                  panguFileSystem.open(
                      new Path(instanceProfilePaths.get("PLAN_CONF")))));

          scratchDirManager.savePlanConfig(test3confStr);

          // The whole POT file is read into memory once; the same bytes are parsed into the action
          // and written out twice below.
          byte[]
              stream =
              IOUtils.toByteArray(
                  panguFileSystem.open(new Path(
                      instanceProfilePaths.get("POT"))));
          try {
            CodedInputStream s = CodedInputStream.newInstance(stream);
            // Raises protobuf's nesting limit before parsing, so deeply nested execution plans are
            // accepted.
            s.setRecursionLimit(4096);
            s.setRecursionLimit(67108864);
            action.pot = Pot.ExecutionPlan.parseFrom(s);
          } catch (IOException e) {
            String
                msg =
                "Failed to deserialize pot from byte array."
                    + OdpsSqlTaskException.getStackTraceString(e);
            // A parse failure is unchecked, so the IOException catch below does not take it and it
            // leaves deserialize.
            throw new RuntimeException(msg);
          }
          scratchDirManager.savePot(stream);
          com.aliyun.odps.compiler.util.IOUtil.writeAllBytes(scratchDirManager.getPlanScratchDir()
              + "/" + action.mJobName + "/"
              + "pot.pb",
              stream);

        } catch (IOException e) {
          System.out.println(
              "save file to scratchdir failed. " + OdpsSqlTaskException.getStackTraceString(e));
        }
      }
    }
    // Links are added only after every action exists, so the map order of the actions does not
    // matter. Children are added in their stored scan order.
    for (Map.Entry<Integer, List<Integer>> entry : input.parentToChildRelationship.entrySet()) {
      for (Integer child : entry.getValue()) {
        actions.get(entry.getKey()).addChildren(actions.get(child));
      }
    }
    // Returns null if no stored action has the recorded root id.
    return actions.get(input.rootActionIdentifier);
  }


}
