/*
 * Exposes the cached project property schema in three views (name to property, name to catalog,
 * catalog to names) and loads the per-cluster configuration from the meta system. Each schema
 * method reads ProjectProperiesConfig, a map from catalog name to its property list, through
 * ServiceMetaManagerCacheImpl and rebuilds its view on every call. getClusterConfigInfo parses the
 * cluster_config JSON into a ClusterMeta that maps lowercased cluster names to flat string
 * settings.
 */
package com.aliyun.odps.sqltask.project;

import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.contract.Context;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ServerMetaManager {

  /**
   * Rebuilds a name-to-property map on every call and sets each property's catelog field to the
   * catalog it is listed under. It then returns the property for key, or null if no property has
   * that name. If one name appears in two catalogs, whichever is put last wins.
   */
  public static ProjectProperty getProperty(String key) {

    ProjectProperiesConfig projectProperiesConfig =
        ServiceMetaManagerCacheImpl.getInstance().readProjectPropertySchema();
    Map<String, ProjectProperty> map = new HashMap<>();

    for (Map.Entry<String, List<ProjectProperty>> settingTypeListEntry : projectProperiesConfig.entrySet()) {
      for (ProjectProperty projectProperty : settingTypeListEntry.getValue()) {
        projectProperty.catelog = settingTypeListEntry.getKey();
        map.put(projectProperty.Name, projectProperty);
      }
    }
    return map.get(key);
  }


  public static Map<String, String> getPropertiesCatalog() {
    Map<String, String> ret = new HashMap<>();
    ProjectProperiesConfig projectMetaTemplate =
        ServiceMetaManagerCacheImpl.getInstance().readProjectPropertySchema();
    for (Map.Entry<String, List<ProjectProperty>> entry : projectMetaTemplate.entrySet()) {
      for (ProjectProperty projectProperty : entry.getValue()) {
        String name = projectProperty.Name;
        ret.put(name, entry.getKey());
      }
    }
    return ret;
  }

  /**
   * Returns null, not an empty set, when no schema is stored or the catalog is unknown. Duplicate
   * names collapse into one entry in the set.
   */
  public static Set<String> getPropertyNamesByCatalog(String type) {
    List<String> ret = new ArrayList<>();
    ProjectProperiesConfig projectMetaTemplate =
        ServiceMetaManagerCacheImpl.getInstance().readProjectPropertySchema();
    if (projectMetaTemplate == null) {
      return null;
    }
    List<ProjectProperty> projectProperties = projectMetaTemplate.get(type);
    if (projectProperties == null) {
      return null;
    }
    for (ProjectProperty projectProperty : projectProperties) {
      ret.add(projectProperty.Name);
    }
    return new HashSet<>(ret);
  }

  static class InnerClusterConfig extends HashMap<String, HashMap<String, JsonElement> > {
  }

  /**
   * Local runs get the fixed localRunClusterMeta without reading the meta system. Otherwise any
   * failure while reading or parsing is wrapped in OdpsSqlTaskException.
   */
  public static ClusterMeta getClusterConfigInfo() {
    if (Context.getInstance().isLocalRun()) {
      return ClusterMeta.localRunClusterMeta;
    }
    MetaUtil.PrimaryKey metaIndex = MetaUtil.getPrimaryKey("system",
        MetaUtil.MetaType.CONFIG, "DEFAULT", "cluster");
    try {
      MetaSystem metaSystem = MetaSystem.getInstance();
      ClusterMeta ret = new ClusterMeta();
      String cluster_config = metaSystem.readCell(metaIndex, "cluster_config", "");
      InnerClusterConfig innerClusterConfig =
          JsonHelper.create().fromJson(cluster_config, InnerClusterConfig.class);
      for (Map.Entry<String, HashMap<String, JsonElement>> clusterEntry : innerClusterConfig.entrySet()) {
        HashMap<String, String> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> settingEntry : clusterEntry.getValue().entrySet()) {

          if (settingEntry.getValue().isJsonObject()) {
            // Nested json objects are kept as json text.
            map.put(settingEntry.getKey(),
                JsonHelper.create().toJson(settingEntry.getValue()));
          } else {
            // Scalars are stored in their string form, so a JSON number 3 is stored as "3".
            map.put(settingEntry.getKey(), settingEntry.getValue().getAsString());
          }
        }
        ret.put(clusterEntry.getKey(), map);
      }


      // The second pass normalises names: setting and cluster names are trimmed and lowercased and
      // values are trimmed, so " Foo " becomes "foo". Clusters whose names differ only in case end
      // up under one key, with the later one replacing the earlier. An attribute name that is
      // empty after trimming makes the whole method return null.
      ClusterMeta tmpAttrs = new ClusterMeta();
      for (Map.Entry<String, Map<String, String>> clusterAttrEntry : ret.entrySet()) {
        Map<String, String> clstAttr = new HashMap<String, String>();
        for (Map.Entry<String, String> attrEntry : clusterAttrEntry.getValue().entrySet()) {
          String attrName = ProjectMetaUtil.ToLowerCaseString(attrEntry.getKey()).trim();
          String attrValue = attrEntry.getValue().trim();
          if (attrName.length() == 0) {
            if (Objects.equals(attrName, "hiveserver")) {
              continue;
            } else {
              return null;
            }
          }
          clstAttr.put(attrName, attrValue);
        }
        String clusterName = ProjectMetaUtil.ToLowerCaseString(clusterAttrEntry.getKey()).trim();
        tmpAttrs.put(clusterName, clstAttr);
      }
      return tmpAttrs;
    } catch (Exception e) {
      throw new OdpsSqlTaskException(e);
    }
  }


}
