/*
 * Moves project metadata between places. copyMetaBetweenProject copies named tables, resources and
 * functions from one studio project into another and records each name's outcome in a
 * MetaSyncResult. syncMetaInScript compiles a script and collects the table and function names
 * from the compiler's diagnostics, plus the session resources. It then hands a placeholder entity
 * for each to StudioOdps.syncOdpsEntity and returns the futures. When the destination is a
 * local-run project, the copied entities have their private "project" field rewritten through
 * reflection so they are created under the destination.
 */
package com.aliyun.odps.studio.project.meta;

import com.aliyun.odps.Odps;
import com.aliyun.odps.Table;
import com.aliyun.odps.Tables;
import com.aliyun.odps.compiler.QualifiedName;
import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Functions;
import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Resources;
import com.aliyun.odps.compiler.meta.provider.fs.FileSystemResource;
import com.aliyun.odps.compiler.meta.provider.fs.FileSystemTable;
import com.aliyun.odps.studio.compiler.CompileUtil;
import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.ide.StudioLogger;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.project.odps.EmptyStudioFunction;
import com.aliyun.odps.studio.project.odps.EmptyStudioResource;
import com.aliyun.odps.studio.project.odps.EmptyStudioTable;
import com.aliyun.odps.studio.project.odps.StudioOdps;
import com.aliyun.odps.studio.project.odps.StudioOdpsFunctionWithOverloads;
import com.aliyun.odps.studio.project.odps.StudioOdpsFunctions;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsResource;
import com.aliyun.odps.studio.project.odps.StudioOdpsResources;
import com.aliyun.odps.studio.project.odps.StudioOdpsTables;
import com.aliyun.odps.studio.project.odps.local.LocalRunProjectUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

public class MetaSyncUtil {
    /**
     * Taken from the StudioManager singleton when the class is first loaded.
     */
    private static StudioLogger LOG = StudioManager.getInstance().getStudioLogger();

    /**
     * Each name is tried on its own: an exception is logged and recorded as a failure, and the
     * loop moves on to the next name. A null or empty list skips that stage, and the result is
     * never null. Progress text on pi is updated per entity.
     */
    public static MetaSyncResult copyMetaBetweenProject(ProgressIndicator pi,
                                                        StudioOdpsProject srcProject, StudioOdpsProject dstProject,
                                                        List<String> tableNames, List<String> functionNames, List<String> resourceNames) {
        MetaSyncResult metaSyncResult = new MetaSyncResult();
        // The destination's compiler-side project; local table creation and every resource and
        // function creation go through it.
        Project sdkProject = (Project) dstProject.getMeta().getSdkOdps().getProjects().get(dstProject.getProjectName());
        if (CollectionsUtil.isNotEmpty(tableNames)) {
            StudioOdpsTables studioSrcTables = srcProject.getMeta().studioTables(srcProject.getProjectName());
            // Remote SDK clients for both projects; the source table is read from the SDK even for
            // a local-run destination, where it supplies only the name for the progress text.
            Odps srcOdps = OdpsUtil.getOdps(srcProject.getProjectAccess());
            Odps dstOdps = OdpsUtil.getOdps(dstProject.getProjectAccess());
            Tables sdkSrcTables = srcOdps.tables();
            Tables sdkDstTables = dstOdps.tables();
            tableNames.forEach((t) -> {
                try {
                    Table srcTable = sdkSrcTables.get(t);
                    pi.setText(String.format("Copy table %s meta", srcTable.getName()));
                    // A local-run destination gets its local warehouse meta, then the table's
                    // schema in its own metadata, as resources and functions below.
                    if (dstProject.isLocalRun()) {
                        com.aliyun.odps.compiler.meta.Table table = studioSrcTables.get(t);
                        handleLocalTable(table, srcProject.isLocalRun(), dstProject.getProjectName(), t);
                        sdkProject.getTables().create(table);
                    } else {
                        // A non-positive life becomes null, e.g. life 0 or -1 passes null, while
                        // 30 passes 30.
                        Long lifeCycle = srcTable.getLife() <= 0 ? null : srcTable.getLife();
                        sdkDstTables.createTableWithLifeCycle(dstProject.getProjectName(), srcTable.getName(), srcTable.getSchema(), srcTable.getComment(), true, lifeCycle);
                    }
                    // The success is recorded before notifyTable runs, so an exception from the
                    // notification also puts the name into the failed map.
                    metaSyncResult.addSuccessTable(t);
                    dstProject.getMeta().notifyTable(dstProject.getProjectName(), t);
                } catch (Exception e) {
                    LOG.warn(MetaSyncUtil.class, "create table fail: " + t, e);
                    metaSyncResult.addFailedTable(t, e.getMessage());
                }
            });
        }
        // Merges the requested resources with those the requested functions use, deduplicated:
        // resources [a.jar] plus a function using [a.jar, b.py] gives {a.jar, b.py}, each copied
        // once.
        Set<String> allResourceNames = new HashSet<>();
        if (CollectionsUtil.isNotEmpty(resourceNames)) {
            allResourceNames.addAll(resourceNames);
        }
        if (CollectionsUtil.isNotEmpty(functionNames)) {
            StudioOdpsFunctions srcFunctions = srcProject.getMeta().studioFunctions(srcProject.getProjectName());
            functionNames.forEach((f) -> {
                Function function = srcFunctions.get(f);
                List<String> resNames = function.getResourceNames();
                if (CollectionsUtil.isNotEmpty(resNames)) {
                    allResourceNames.addAll(resNames);
                }
            });
        }
        // Resources are handled before functions, so each function's resources have been attempted
        // by the time the function is created.
        if (CollectionsUtil.isNotEmpty(allResourceNames)) {
            StudioOdpsResources srcResources = srcProject.getMeta().studioResources(srcProject.getProjectName());
            Resources dstResources = sdkProject.getResources();
            // HashSet iteration order is unspecified, so resources are copied in no fixed order.
            allResourceNames.forEach((r) -> {
                try {
                    Resource resource = srcResources.get(r);
                    pi.setText(String.format("Copy resource %s meta", resource.getName()));
                    // The source entity object itself has its project field changed before it is
                    // created in the destination.
                    if (dstProject.isLocalRun()) {
                        handleLocalEntity(resource, dstProject.getProjectName());
                    }
                    dstResources.create(resource);
                    metaSyncResult.addSuccessResource(r);
                    dstProject.getMeta().notifyResource(dstProject.getProjectName(), r);
                } catch (Exception e) {
                    LOG.warn(MetaSyncUtil.class, "create resource fail: " + r, e);
                    metaSyncResult.addFailedResource(r, e.getMessage());
                }
            });
        }
        if (CollectionsUtil.isNotEmpty(functionNames)) {
            // The same per-name pattern as resources: create, record success, then notify the
            // destination meta.
            StudioOdpsFunctions srcFunctions = srcProject.getMeta().studioFunctions(srcProject.getProjectName());
            Functions dstFunctions = sdkProject.getFunctions();
            functionNames.forEach((f) -> {
                try {
                    Function function = srcFunctions.get(f);
                    pi.setText(String.format("Copy function %s meta", function.getName()));
                    if (dstProject.isLocalRun()) {
                        handleLocalEntity(function, dstProject.getProjectName());
                    }
                    dstFunctions.create(function);
                    metaSyncResult.addSuccessFunction(f);
                    dstProject.getMeta().notifyFunction(dstProject.getProjectName(), f);
                } catch (Exception e) {
                    LOG.warn(MetaSyncUtil.class, "create function fail: " + f, e);
                    metaSyncResult.addFailedFunction(f, e.getMessage());
                }
            });
        }
        return metaSyncResult;
    }

    /**
     * Returns null when the compile found no tables, functions or session resources; otherwise it
     * returns one future per entity. A compile exception is only printed, and the names are still
     * read from whatever log items the compiler kept.
     */
    public static List<Future> syncMetaInScript(StudioOdps odps, String defaultProject, String script, CompilerSettings compilerSettings, MetaSyncType type) {
        List<QualifiedName> tableNames = new LinkedList<>();
        List<QualifiedName> functionNames = new LinkedList<>();

        StudioOdpsCompiler compiler = new StudioOdpsCompiler(odps, compilerSettings);
        try {
            compiler.compile(script);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both the resolved and the failed-to-resolve diagnostics count, so names that did not
        // resolve are synced too; parameter 0 of each item is taken to be the QualifiedName.
        for (LogItem logItem : compiler.getCompileResult().getCompileLogItems()) {
            String msgKey = logItem.getMessageKey();
            if ("TypeDiag.table.resolved".equals(msgKey) || "TypeError.table.resolve".equals(msgKey)) {
                QualifiedName tableName = (QualifiedName) logItem.getParams()[0];
                tableNames.add(tableName);
            } else if ("TypeDiag.udf.resolved".equals(msgKey) || "TypeError.function.resolve".equals(msgKey)) {
                QualifiedName functionName = (QualifiedName) logItem.getParams()[0];
                functionNames.add(functionName);
            }
        }
        if (!tableNames.isEmpty() || !functionNames.isEmpty() || CollectionsUtil.isNotEmpty(compiler.getCompileResult().getSessionResources())) {
            // A single set dedups tables and functions together by "project.name", e.g. t1 with no
            // project and default p gives "p.t1". A function with the same key as an earlier table
            // is therefore dropped.
            Set<String> resolvedNames = new HashSet<>();
            List<OdpsEntity> entities = new ArrayList<>();
            for (QualifiedName tableName : tableNames) {
                String projectName = tableName.getProjectName() != null ? tableName.getProjectName().name() : defaultProject;
                String uniqName = projectName + "." + tableName.getName();
                // Names that CompileUtil.isUnprocessedName flags are skipped.
                if (!resolvedNames.contains(uniqName) && !CompileUtil.isUnprocessedName(uniqName)) {
                    com.aliyun.odps.compiler.meta.Table table = new EmptyStudioTable(projectName, tableName.getName().name());
                    entities.add(table);
                    resolvedNames.add(uniqName);
                }
            }
            for (QualifiedName functionName : functionNames) {
                String projectName = functionName.getProjectName() != null ? functionName.getProjectName().name() : defaultProject;
                String uniqName = projectName + "." + functionName.getName();
                if (!resolvedNames.contains(uniqName) && !CompileUtil.isUnprocessedName(uniqName)) {
                    Function function = new EmptyStudioFunction(projectName, functionName.getName().name());
                    entities.add(function);
                    resolvedNames.add(uniqName);
                }
            }
            // Session resources are always placed in defaultProject and are not deduplicated.
            for (String resourceName : compiler.getCompileResult().getSessionResources()) {
                Resource resource = new EmptyStudioResource(defaultProject, resourceName);
                entities.add(resource);
            }

            List<Future> futureList = new LinkedList<>();
            // Only FileSystemTable results get follow-up work: their partitions are reloaded from
            // the SDK table of the same project and name. Other results are ignored.
            AsyncFinishListener listener = (result) -> {
                if (result instanceof FileSystemTable) {
                    FileSystemTable fsTable = (FileSystemTable) result;
                    com.aliyun.odps.compiler.meta.Table sdkTable = odps.getSdkTable(fsTable.getProject(), fsTable.getName());
                    fsTable.loadPartitions(sdkTable, true);
                }
            };
            entities.forEach((entity) -> {
                // Futures are added in entity order: tables, then functions, then resources.
                Future future = odps.syncOdpsEntity(entity, listener, type);
                futureList.add(future);
            });
            return futureList;
        } else {
            return null;
        }
    }

    /**
     * The private "project" field must be declared on the table's runtime class itself, because
     * getDeclaredField does not search superclasses. It is read before being overwritten, since
     * the source project name is needed for the warehouse step.
     */
    private static void handleLocalTable(com.aliyun.odps.compiler.meta.Table table, boolean isSrcLocal, String dstProject, String tableName) throws Exception {
        Field projectField = table.getClass().getDeclaredField("project");
        projectField.setAccessible(true);
        String srcProject = projectField.get(table).toString();
        // A local source has its warehouse meta copied; a remote source has it created from the
        // table definition.
        if (isSrcLocal) {
            LocalRunProjectUtil.copyLocalTableWarehouseMeta(srcProject, dstProject, tableName);
        } else {
            LocalRunProjectUtil.createLocalTableWarehouseMeta(table, dstProject);
        }
        // Repointed last, so the following create in copyMetaBetweenProject lands under the
        // destination project.
        projectField.set(table, dstProject);
    }

    /**
     * Repoints a resource or function to dstProject, and for a function also each of its
     * resources, recursively. Entities of other types are left unchanged.
     */
    private static void handleLocalEntity(Object entity, String dstProject) throws Exception {
        if (entity instanceof StudioOdpsResource || entity instanceof StudioOdpsFunctionWithOverloads) {
            Field projectField = entity.getClass().getDeclaredField("project");
            projectField.setAccessible(true);
            projectField.set(entity, dstProject);
        }
        if (entity instanceof StudioOdpsFunctionWithOverloads) {
            List<Resource> resources = ((StudioOdpsFunctionWithOverloads) entity).getResources();
            for (Resource res : resources) {
                handleLocalEntity(res, dstProject);
            }
        }
        // For a FileSystemResource the field is looked up on the direct superclass instead of the
        // class itself.
        if (entity instanceof FileSystemResource) {
            Field projectField = entity.getClass().getSuperclass().getDeclaredField("project");
            projectField.setAccessible(true);
            projectField.set(entity, dstProject);
        }
    }
}
