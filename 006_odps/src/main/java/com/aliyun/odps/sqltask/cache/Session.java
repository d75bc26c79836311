/*
 * Holds the state of one SQL session: ids, a service master address from settings, a CacheContext
 * of defined variables, a failover counter and the current subquery id. Methods that change
 * variables, signatures, the subquery id or the failover count end by serializing the whole object
 * to JSON with Gson. They re-pin that JSON in the cache client under the session name, and
 * recoverSessionInfoFromDC rebuilds a Session from it. It also renders variable listings and
 * descriptions and builds subquery scripts.
 */
package com.aliyun.odps.sqltask.cache;

import com.aliyun.odps.compiler.Script;
import com.aliyun.odps.meta.model.Cache;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.utils.StringUtils;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;

public class Session {
  /**
   * Static, so Gson leaves it out of the persisted JSON; the prefix plus the session id forms the
   * settings key for the master address.
   */
  private static String SESSION_KEY_PREFIX = "odps.sql.session.cgservice.master.";

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  private String sessionId = null;
  private String sessionName = null;
  private String cgServiceMaster = null;
  private CacheContext cacheContext = null;
  private FailOverInfo failOverInfo = null;
  private int subQueryId = -1;

  /**
   * Leaves cacheContext and failOverInfo null; Gson can build instances through it and then fill
   * the fields from JSON.
   */
  public Session() {
  }

  public Session(String sessionId) {
    this.sessionId = sessionId;
    this.sessionName = Context.getInstance().getSettingsManager().getSessionName();
    this.cgServiceMaster = Context.getInstance().getSettingsManager().get(SESSION_KEY_PREFIX + sessionId);
    this.cacheContext = new CacheContext();
    this.failOverInfo = new FailOverInfo();
    this.subQueryId = -1;
  }

  /**
   * sessionName stays null here until setSessionName is called, and the persisted entry is keyed
   * by that name.
   */
  public Session(String sessionId, String cgServiceMaster) {
    this.sessionId = sessionId;
    this.cgServiceMaster = cgServiceMaster;
    this.cacheContext = new CacheContext();
    this.failOverInfo = new FailOverInfo();
    this.subQueryId = -1;
  }

  public String getCGServiceMaster() {
    return this.cgServiceMaster;
  }

  public int getSubQueryId() {
    return this.subQueryId;
  }

  public VariableDependenciesCollector getVariableCollector(Script script) {
    return VariableDependenciesCollector.collect(cacheContext, script);
  }

  public void logVariable(VariableDependenciesCollector collector) {
    cacheContext.log(collector);

    updateSessionInfoInDC();
  }

  public void updateSubQueryIdInDc(int subQueryId) {
    this.subQueryId = subQueryId;
    updateSessionInfoInDC();
  }

  /**
   * Deletes the old entry before pinning the new one; the JSON covers every non-static field,
   * including all variable definitions.
   */
  public void updateSessionInfoInDC() {
    Gson gson = new Gson();
    String encodingInfo = gson.toJson(this);
    DependencyProvider.getDependencyFactory().getLogger().logInfo("UpdateSessionInfoInDC encodinginfo: %s", encodingInfo);

    Context.getInstance().getDependencyFactory().getCacheClient().removeCache(sessionName);
    Context.getInstance().getDependencyFactory().getCacheClient().pinCache(sessionName, encodingInfo, true, true);
  }

  /**
   * Returns null when nothing, or an empty string, is stored under the name.
   */
  public static Session recoverSessionInfoFromDC(String sessionName) {
    String encodingInfo = Context.getInstance().getDependencyFactory().getCacheClient().getCacheStr(sessionName);
    if (StringUtils.isNullOrEmpty(encodingInfo)) {
      return null;
    }
    Gson gson = new Gson();
    return gson.fromJson(encodingInfo, Session.class);
  }

  public String getSubQueryScript(String sql, Set<String> dependencies) {
    ScriptBuilder builder = new ScriptBuilder(cacheContext, sql, dependencies);
    return builder.getScript();
  }

  public void increaseFailOverCount() {
    failOverInfo.increaseFailOverCnt();
    updateSessionInfoInDC();
  }

  public String listVariables(String pattern) {
    List<String> variableList = cacheContext.listVariables(pattern);
    return StringUtils.join(variableList.toArray(), System.getProperty("line.separator"));
  }

  /**
   * The count is raised before the check, so the fourth call throws and leaves the count at 4.
   * Session.increaseFailOverCount then skips persisting, so the stored JSON keeps 3.
   */
  private class FailOverInfo {
    private static final int MAX_FAILOVER_COUNT = 3;
    private int count = 0;

    public FailOverInfo() {
    }

    public void increaseFailOverCnt() {
      count++;
      if (count > MAX_FAILOVER_COUNT) {
        throw new RuntimeException("Failover count exceeds the max limitation.");
      }
    }
  }

  public void resetFailOverInfo() {
    this.failOverInfo.count = 0;
  }

  /**
   * The signature argument is separate from the stored one; only when extended is true and it is
   * non-empty are cache metadata such as creation time, row count and size appended.
   */
  public String descVariable(String variableName, boolean extended, String signature) {
    CacheContext.VariableContext variableContext = cacheContext.getVariable(variableName);
    if (variableContext == null) {
      return variableName + " is not defined";
    }

    StringBuilder sb = new StringBuilder();
    sb.append(variableContext.generation).append(System.lineSeparator());
    sb.append("dependencies: ").append(StringUtils.join(variableContext.dependencies, " ")).append(System.lineSeparator());
    sb.append("signature: ").append(variableContext.signature).append(System.lineSeparator());
    if (extended && !StringUtils.isNullOrEmpty(signature)) {
      Cache cacheMeta = Context.getInstance().getDependencyFactory().getCacheClient().getCache(signature);
      if (cacheMeta != null) {
        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sb.append("created time: ").append(dtFormat.format(cacheMeta.getCreationTime())).append(System.lineSeparator());
        sb.append("row count: ").append(cacheMeta.getRowCount()).append(System.lineSeparator());
        sb.append("size: ").append(cacheMeta.getSize()).append(System.lineSeparator());
        sb.append("signature: ").append(cacheMeta.getName()).append(System.lineSeparator());
        sb.append("generation node: ").append(cacheMeta.getGenerationNode()).append(System.lineSeparator());
        sb.append("group length: ").append(cacheMeta.getFiles().size()).append(System.lineSeparator());
      }
    }
    return sb.toString();
  }

  public void setSessionName(String sessionName) {
    this.sessionName = sessionName;
  }

  public String getSessionId() {
    return this.sessionId;
  }

  public void updateVariableSignature(String variableName, String signature) {
    DependencyProvider.getDependencyFactory().getLogger().logInfo("Enter updateVariableSignature variableName: %s, signature: %s", variableName, signature);
    cacheContext.updateVariableSignature(variableName, signature);
    updateSessionInfoInDC();
  }

  /**
   * When no variable carries the signature, the name is "" and the description reads " is not
   * defined", unless a variable named "" exists.
   */
  public String generateMetaInfoBySig(String signature) {
    DependencyProvider.getDependencyFactory().getLogger().logInfo("Enter getVariableBySig: " + signature);
    String varName = cacheContext.getVariableBySig(signature);
    String varDesc = descVariable(varName, false, null);
    return "variable name: " + varName + System.lineSeparator() + varDesc;
  }
}
