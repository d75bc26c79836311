/*
 * Builds a runnable script by putting the definitions of all variables the SQL needs, including
 * indirect ones, ahead of the SQL.
 */
package com.aliyun.odps.sqltask.cache;

import java.util.HashSet;
import java.util.Set;

public class ScriptBuilder {
  private String script;

  public String getScript() {
    return script;
  }

  public ScriptBuilder(CacheContext cacheCtx, String sql, Set<String> dependencies) {
    StringBuilder buffer = new StringBuilder();
    HashSet<String> added = new HashSet<>();
    buildScript(cacheCtx, dependencies, added, buffer);
    buffer.append(sql);
    this.script = buffer.toString();
  }

  /**
   * A variable's own dependencies are written before its definition, and each definition is
   * followed by a line separator. It is marked as appended before recursing, so shared or circular
   * dependencies are written once. Names with no entry are skipped.
   */
  private static void buildScript(CacheContext cacheContext, Set<String> dependencies, Set<String> appended, StringBuilder builder) {
    for (String dependency : dependencies) {
      CacheContext.VariableContext variable = cacheContext.getVariable(dependency);
      if (variable != null && appended.add(dependency)) {
        if (variable.dependencies != null && variable.dependencies.length > 0) {
          buildScript(cacheContext, variable.getDependencies(), appended, builder);
        }
        builder.append(variable.generation);
        builder.append(System.lineSeparator());
      }
    }
  }

}
