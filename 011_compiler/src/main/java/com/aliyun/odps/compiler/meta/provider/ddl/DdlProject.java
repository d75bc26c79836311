/*
 * Holds one project's tables, functions and resources plus a mutable parameter map. The resource
 * container is filled from disk as soon as the project is constructed. getHboPlan reads plans
 * stored as JSON in the parameters, and owner and timestamps are not tracked.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.meta.Functions;
import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resources;
import com.aliyun.odps.compiler.meta.Tables;
import com.google.gson.Gson;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DdlProject implements Project {
  final DdlOdps odps;
  final String name;
  /**
   * Starts empty and is returned live by getParameters, so callers fill it; getHboPlan reads it on
   * every call.
   */
  Map<String, String> params = new LinkedHashMap<String, String>();
  DdlTables tables;
  DdlFunctions functions;
  DdlResources resources;

  DdlProject(DdlOdps odps, String name, String resourceBaseDir) {
    assert (odps != null);
    assert (name != null);
    assert (resourceBaseDir != null);
    this.odps = odps;
    this.name = name;
    this.tables = new DdlTables(odps);
    this.functions = new DdlFunctions(odps);
    this.resources = new DdlResources(odps, name, resourceBaseDir);
  }

  @Override
  public Tables getTables() {
    return tables;
  }

  @Override
  public Functions getFunctions() {
    return functions;
  }

  @Override
  public Resources getResources() {
    return resources;
  }

  @Override
  public Map<String, String> getParameters() {
    return params;
  }

  @Override
  public HboPlan getHboPlan(String signature) {
    String s = params.get("odps.hbo.plan");
    if (s == null) {
      return null;
    }
    // The "odps.hbo.plan" value is a JSON object keyed by plan signature, e.g. {"s1":"planA"} with
    // signature "s1" yields a plan with key s1 and text planA. An absent signature gives null, and
    // the JSON is reparsed on each call.
    Map<String, String> map = new Gson().fromJson(s, Map.class);
    final String hboStr = map.get(signature);
    if (hboStr == null) {
      return null;
    }
    return new HboPlan() {
      public String getKey() {
        return signature;
      }

      public String getPlan() {
        return hboStr;
      }
    };
  }

  @Override
  public String getName() {
    return name;
  }

  public String getProject() {
    return name;
  }

  public String getOwner() {
    return null;
  }

  public Date getCreationTime() {
    return null;
  }

  public Date getLastModifiedTime() {
    return null;
  }
}
