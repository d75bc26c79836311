/*
 * Project metadata keyed by name: maps of tables, resources, functions, HBO plans, settings and
 * table sink paths. Each lookup method is marked @Load with the field and type it reads and
 * returns the map entry for its key. getTables, getFunctions, getResources and getParameters
 * return views built on first request that route get to those lookups; exists on the first three
 * is get(name) != null, and every other view operation throws UnsupportedOperationException.
 * copy() clones the entity maps and shares the sink path map.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Functions;
import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Resources;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.Tables;
import com.aliyun.odps.meta.util.JsonUtils;
import com.aliyun.odps.meta2.TableSinkInfo;
import com.aliyun.odps.meta2.aop.Load;
import com.aliyun.odps.meta2.serde.SerDeUtil;
import com.google.common.collect.Maps;
import com.google.common.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProjectModel implements Project, Model<ProjectModel> {
    private String name;
    private Map<String, TableModel> tables = Maps.newHashMap();
    private Map<String, ResourceModel> resources = Maps.newHashMap();
    private Map<String, FunctionModel> functions = Maps.newHashMap();
    private Map<String, HboPlanModel> hbos = Maps.newHashMap();
    private Map<String, String> parameters = Maps.newHashMap();
    /**
     * Insertion-ordered; the three-argument getTableSinkPath looks entries up by a JSON string of
     * a TableSinkInfo.
     */
    private Map<String, String> tableSinkPathes = Maps.newLinkedHashMap();

    public void setName(String name) {
        this.name = name;
    }

    @Load(field = "tables", type = "table")
    public Table getTable(String name) {
        return tables.get(name);
    }

    @Load(field = "tables", type = "table")
    public Iterator<Table> tables() {
        throw new UnsupportedOperationException();
    }

    private Tables tablesImpl;

    @Override
    public Tables getTables() {
        if (tablesImpl == null) {
            tablesImpl = new Tables() {
                public Iterator<Table> iterator() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public Table get(String name) {
                    return getTable(name);
                }

                // Goes through get, so an existence check takes the same getTable lookup path as a
                // fetch.
                public boolean exists(String name) {
                    return get(name) != null;
                }

                @Override
                public void create(Table entity) {
                    throw new UnsupportedOperationException();
                }

                public void delete(String name) {
                    throw new UnsupportedOperationException();
                }
            };
        }
        return tablesImpl;
    }


    private Functions functionsImpl;

    @Override
    public Functions getFunctions() {
        if (functionsImpl == null) {
            functionsImpl = new Functions() {
                @Override
                public Function get(String name) {
                    return getFunction(name);
                }

                public boolean exists(String name) {
                    return get(name) != null;
                }

                @Override
                public void create(Function entity) {
                    throw new UnsupportedOperationException();
                }

                public void delete(String name) {
                    throw new UnsupportedOperationException();
                }

                public Iterator<Function> iterator() {
                    throw new UnsupportedOperationException();
                }
            };
        }
        return functionsImpl;
    }

    private Resources resourcesImpl;

    @Override
    public Resources getResources() {
        if (resourcesImpl == null) {
            resourcesImpl = new Resources() {

                @Override
                public Resource get(String name) {
                    return getResource(name);
                }

                public boolean exists(String name) {
                    return get(name) != null;
                }

                @Override
                public void create(Resource entity) {
                    throw new UnsupportedOperationException();
                }

                public void delete(String name) {
                    throw new UnsupportedOperationException();
                }

                public Iterator<Resource> iterator() {
                    throw new UnsupportedOperationException();
                }
            };
        }
        return resourcesImpl;
    }

    private Map<String, String> parametersImpl;

    @Override
    public Map<String, String> getParameters() {
        if (parametersImpl == null) {
            // Read-only view in which only get works, delegating to getParameter; size,
            // containment, iteration and every mutator throw, so code that iterates or copies this
            // map will fail.
            parametersImpl = new Map<String, String>() {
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
                    // A key that is not a String fails here with ClassCastException instead of
                    // returning null; a null key passes through.
                    return getParameter(String.class.cast(key));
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

    @Load(field = "parameters", type = "project.setting")
    public String getParameter(String key) {
        return parameters.get(key);
    }

    @Override
    @Load(field = "hbos", type = "hboplan")
    public HboPlan getHboPlan(String signature) {
        return hbos.get(signature);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProject() {
        return name;
    }

    /**
     * Owner and the two timestamps are not held by this model; each of these getters throws.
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

    @Load(field = "resources", type = "resource")
    public Resource getResource(String resName) {
        return resources.get(resName);
    }

    @Load(field = "functions", type = "function")
    public Function getFunction(String functionName) {
        return functions.get(functionName);
    }

    /**
     * Serializes the sink info to JSON with its exact type and uses the string as the key for the
     * single-string overload, so the same table, spec and overwrite flag must serialize to the
     * same string to find the same entry.
     */
    public String getTableSinkPath(String tableName, PartitionSpec partSpec, Boolean isOverWrite) {
        TableSinkInfo sinkInfo = new TableSinkInfo(isOverWrite, tableName, partSpec);
        Type type = new TypeToken<TableSinkInfo>() {}.getType();
        String token = JsonUtils.toJson(sinkInfo, type);
        return getTableSinkPath(token);
    }

    @Load(field = "tableSinkPathes", type = "table.sinkpath")
    public String getTableSinkPath(String sinkInfo) {
        return tableSinkPathes.get(sinkInfo);
    }

    @Override
    public ProjectModel copy() {
        ProjectModel n = new ProjectModel();
        n.name = name;
        n.tables = SerDeUtil.cloneValues(tables);
        n.resources = SerDeUtil.cloneValues(resources);
        n.functions = SerDeUtil.cloneValues(functions);
        n.hbos = SerDeUtil.cloneValues(hbos);
        n.tableSinkPathes = tableSinkPathes;
        return n;
    }
}
