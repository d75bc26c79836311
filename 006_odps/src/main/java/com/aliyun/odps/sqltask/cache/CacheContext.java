/*
 * Records, for each variable name, the script text that defines it, the names it depends on and an
 * optional signature string, so a session can replay, list or describe its variables later. log
 * fills an entry from a dependencies collector. listVariables walks the dependency graph to return
 * definitions with dependencies first. updateVariableSignature and getVariableBySig tie a variable
 * to a signature. All state lives in one HashMap, and only log is synchronized.
 */
package com.aliyun.odps.sqltask.cache;

import com.aliyun.odps.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

public class CacheContext {
  /**
   * Entry for one variable: generation holds its defining text, dependencies the names it refers
   * to, and signature is set separately from the other two.
   */
  public static class VariableContext {
    String generation;
    String[] dependencies;
    String signature;

    /**
     * Returns a fresh set copied from the array, or an empty set when there are no dependencies,
     * so callers never alter the stored array.
     */
    public Set<String> getDependencies() {
      if (dependencies == null || dependencies.length == 0) {
        return Collections.emptySet();
      }
      return new HashSet<String>(Arrays.asList(dependencies));
    }
  }

  private Map<String, VariableContext> variables = new HashMap<>();

  /**
   * Reuses an existing entry, so logging a variable again replaces its text and dependencies but
   * keeps its signature.
   */
  private VariableContext getOrCreateVariable(String name) {
    VariableContext variableContext;
    if ((variableContext = variables.get(name)) == null) {
      variableContext = new VariableContext();
      variables.put(name, variableContext);
    }
    return variableContext;
  }

  public VariableContext getVariable(String alias){
    return variables.get(alias);
  }

  public synchronized void log(VariableDependenciesCollector collector) {
    VariableContext variable = getOrCreateVariable(collector.target);
    variable.dependencies = collector.dependencies.toArray(new String[collector.dependencies.size()]);
    variable.generation = collector.text;
  }

  /**
   * A variable is emitted only after every not-yet-scanned dependency has been pushed and popped;
   * names already scanned are not pushed again, so each variable appears at most once.
   */
  public List<String> listVariables(String pattern) {
    /*
     * Depth-first walk, so that each variable is listed after the variables it depends on.
     */
    Set<String> scanned = new HashSet<>(variables.size());
    Stack<String> stack = new Stack<>();
    List<String> result = new ArrayList<>(variables.size());
    Pattern regexPattern = buildRegexPattern(pattern);
    variables.keySet().forEach(alias -> {
      if (scanned.contains(alias)) {
        return;
      }
      stack.add(alias);
      scanned.add(alias);

      while (!stack.empty()) {
        VariableContext varCon = variables.get(stack.peek());
        boolean needScanDependency = false;
        for (String dependency : varCon.dependencies) {
          if (!scanned.contains(dependency)) {
            needScanDependency = true;
            stack.add(dependency);
            scanned.add(dependency);
          }
        }
        if (!needScanDependency) {
          // The filter only decides what is emitted: a dependency that does not match is still
          // walked, but it is not listed.
          if (regexPattern == null || regexPattern.matcher(stack.peek()).matches()) {
            result.add(varCon.generation);
          }
          stack.pop();
        }
      }
    });
    return result;
  }

  private Pattern buildRegexPattern(String pattern) {
    if(StringUtils.isNullOrEmpty(pattern)) {
      return null;
    }
    pattern = pattern.toLowerCase().replace(".*", "*");
    if (!Pattern.matches("[\\w|\\*]*", pattern)) {
      // Removing every allowed character leaves only the rejected ones; for "a-b" this leaves "-",
      // which the message reports.
      String invalidChars = pattern.replaceAll("[\\w|\\*]*", "");
      throw new IllegalArgumentException("illegal character '" + invalidChars.substring(0, 1) +
          "' found in pattern " + pattern);
    }
    return Pattern.compile("@(?:" + pattern.replace("*", ".*") + ")");
  }

  public void updateVariableSignature(String variableName, String signature) {
    VariableContext vc = variables.get(variableName);
    if (vc == null) {
      return;
    }
    vc.signature = signature;
  }

  /**
   * Scans the entries in HashMap order and compares signatures without regard to case; returns the
   * first match, or "" when none matches.
   */
  public String getVariableBySig(String signature) {
    for (Map.Entry<String, VariableContext> kv : variables.entrySet()) {
      if (kv.getValue().signature != null && kv.getValue().signature.equalsIgnoreCase(signature)) {
        return kv.getKey();
      }
    }
    return "";
  }
}
