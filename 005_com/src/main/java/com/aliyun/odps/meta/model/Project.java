/*
 * Exposes one project's tables, functions, resources, settings and HBO plans as read-only views.
 * Each view forwards its lookups to the shared MetaManagerContext together with this project's
 * name. Every view is an anonymous class built on first request and reused afterwards. Only lookup
 * by name works, and every other collection operation throws UnsupportedOperationException.
 * Settings answers are cached per Project instance, while tables, functions, resources and HBO
 * plans are requested from the context on every call.
 */
package com.aliyun.odps.meta.model;

import com.aliyun.odps.compiler.meta.Functions;
import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.Resources;
import com.aliyun.odps.compiler.meta.Tables;
import com.aliyun.odps.meta.exception.MetaException;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Project implements com.aliyun.odps.compiler.meta.Project {

  private String projectName;
  private MetaManagerContext metaManagerContext;

  private Tables tablesImpl;
  private Functions functionsImpl;
  private Resources resourcesImpl;
  private Map<String, String> parametersImpl;

  public Project(String prjName, MetaManagerContext metaManagerContext) {
    projectName = prjName;
    this.metaManagerContext = metaManagerContext;
  }

  @Override
  public Tables getTables() {
    if (tablesImpl == null) {
      tablesImpl = new Tables() {

        @Override
        public com.aliyun.odps.compiler.meta.Table get(String tableName) {
          // Null or empty names fail with MetaException instead of reaching the context; any other
          // name is looked up again on each call.
          if (tableName == null || tableName.isEmpty()) {
            throw new MetaException("Invalid table: " + tableName);
          } else {
            return metaManagerContext.getTable(projectName, tableName);
          }
        }

        public boolean exists(String name) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void create(com.aliyun.odps.compiler.meta.Table entity) {
          throw new UnsupportedOperationException();
        }

        public void delete(String name) {
          throw new UnsupportedOperationException();
        }

        public Iterator<com.aliyun.odps.compiler.meta.Table> iterator() {
          throw new UnsupportedOperationException();
        }
      };
    }
    return tablesImpl;
  }

  @Override
  public Functions getFunctions() {
    if (functionsImpl == null) {
      functionsImpl = new Functions() {

        @Override
        public com.aliyun.odps.compiler.meta.Function get(String functionName) {
          // Same rule as for tables: a null or empty name throws MetaException.
          if (functionName == null || functionName.isEmpty()) {
            throw new MetaException("Invalid Function: " + functionName);
          } else {
            return metaManagerContext.getFunction(projectName, functionName);
          }
        }

        public boolean exists(String name) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void create(com.aliyun.odps.compiler.meta.Function entity) {
          throw new UnsupportedOperationException();
        }

        public void delete(String name) {
          throw new UnsupportedOperationException();
        }

        public Iterator<com.aliyun.odps.compiler.meta.Function> iterator() {
          throw new UnsupportedOperationException();
        }
      };
    }
    return functionsImpl;
  }

  @Override
  public Resources getResources() {
    if (resourcesImpl == null) {
      resourcesImpl = new Resources() {

        @Override
        public com.aliyun.odps.compiler.meta.Resource get(String resourceName) {
          // Same rule as for tables: a null or empty name throws MetaException.
          if (resourceName == null || resourceName.isEmpty()) {
            throw new MetaException("Invalid Resource: " + resourceName);
          } else {
            return metaManagerContext.getResource(projectName, resourceName);
          }
        }

        public boolean exists(String name) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void create(com.aliyun.odps.compiler.meta.Resource entity) {
          throw new UnsupportedOperationException();
        }

        public void delete(String name) {
          throw new UnsupportedOperationException();
        }

        public Iterator<com.aliyun.odps.compiler.meta.Resource> iterator() {
          throw new UnsupportedOperationException();
        }
      };
    }
    return resourcesImpl;
  }

  @Override
  public Map<String, String> getParameters() {
    if (parametersImpl == null) {
      // A read-only Map facade over the project's SQL settings in which only get() works. Each
      // key's first lookup asks the context, and the answer is cached for the lifetime of this
      // Project even when it is null, so later changes to a setting are not seen.
      parametersImpl = new java.util.Map<String, String>() {

        private Map<String, String> cache = Maps.newHashMap();

        @Override
        public int size() {
          throw new UnsupportedOperationException();
        }

        @Override
        public boolean isEmpty() {
          throw new UnsupportedOperationException();
        }

        @Override
        public boolean containsKey(Object key) {
          throw new UnsupportedOperationException();
        }

        @Override
        public boolean containsValue(Object value) {
          throw new UnsupportedOperationException();
        }

        @Override
        public String get(Object key) {
          if (cache.containsKey(key)) {
            return cache.get(key);
          } else {
            // The key is cast to String, so a key of another type throws ClassCastException.
            String value = metaManagerContext.getProjectSqlSetting(projectName, (String) key);
            cache.put((String) key, value);
            return value;
          }
        }

        @Override
        public String put(String key, String value) {
          throw new UnsupportedOperationException();
        }

        @Override
        public String remove(Object key) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(Map<? extends String, ? extends String> m) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
          throw new UnsupportedOperationException();
        }

        @Override
        public Set<String> keySet() {
          throw new UnsupportedOperationException();
        }

        @Override
        public Collection<String> values() {
          throw new UnsupportedOperationException();
        }

        @Override
        public Set<Entry<String, String>> entrySet() {
          throw new UnsupportedOperationException();
        }
      };
    }
    return parametersImpl;
  }

  @Override
  public HboPlan getHboPlan(String signature) {
    // Not cached: each call queries the context and wraps the answer with its signature.
    return new HBOPlan(signature, metaManagerContext.getHBOPlan(projectName, signature));
  }

  @Override
  public String getName() {
    return projectName;
  }

  @Override
  public String getProject() {
    return projectName;
  }

  /**
   * Owner and timestamps cannot be read through this view; each of these getters throws.
   */
  public String getOwner() {
    throw new UnsupportedOperationException();
  }

  public Date getCreationTime() {
    throw new UnsupportedOperationException();
  }

  public Date getLastModifiedTime() {
    throw new UnsupportedOperationException();
  }
}
