/*
 * Sets up and tears down a local run environment that works from files on disk under the local run
 * root instead of a remote service. getLocalProject makes sure the project's meta folder exists
 * and then builds a StudioOdpsProject whose metadata provider reads from that folder. Tables,
 * resources and functions are each kept as metadata or DDL files under per-project paths from
 * LocalRunConfigs, and the delete, write and copy helpers work on those files. The resource
 * helpers depend on each other: deleteLocalResource reads back the one-line DDL that
 * writeResourceDdlFile produces to find the data file it must also remove.
 */
package com.aliyun.odps.studio.project.odps.local;

import com.aliyun.odps.compiler.StringLiteral;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsFactory;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.dependency.localrun.meta.TableProcessor;
import com.aliyun.odps.sqltask.dependency.localrun.meta.generator.MetaOpInfo;
import com.aliyun.odps.sqltask.dependency.localrun.meta.generator.SchemaMetaGenerator;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.development.ResourceCommand;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.studio.project.odps.StudioOdps;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class LocalRunProjectUtil {
    public final static String PROJECT_NAME = "local";

    public final static String LOCAL_SIG = "[local]";
    /**
     * Set as the endpoint of every local project, so the local project shows this label where a
     * remote project would show its service address.
     */
    public static final String LOCAL_ENDPOINT = "Local Service";

    public static String getRootPath() {
        return LocalRunConfigs.getRootPath();
    }

    public static String getMetaPath() {
        // Every local project's metadata lives in its own folder under this path, and the same
        // path is passed to the metadata provider as local_root.
        return Paths.get(getRootPath(), "meta").toAbsolutePath().toString();
    }

    public static StudioOdpsProject getLocalProject(String project) {
        // A missing meta/<project> folder is created before the project is built; the result of
        // mkdirs is not checked, so a failed create does not stop the call.
        String projectPath = Paths.get(getMetaPath(), project).toAbsolutePath().toString();
        File file = new File(projectPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return initStudioOdpsProject(project);
    }

    private static StudioOdpsProject initStudioOdpsProject(String project) {
        // The access id and key are fixed strings, not real credentials; only the endpoint and
        // project name set here are read back later in this method.
        OdpsProjectAccess access = new OdpsProjectAccess();
        access.setAccessId("local accessId");
        access.setAccessKey("local accessKey");
        access.setEndPoint(LOCAL_ENDPOINT);
        access.setProjectName(project);

        // The provider, root and project name in these properties make OdpsFactory resolve
        // metadata from the local meta folder rather than from a remote endpoint.
        Properties prop = new Properties();
        prop.setProperty("odps_meta_provider", "odpsql-fs");
        prop.setProperty("local_root", getMetaPath());
        prop.setProperty("project_name", project);

        Odps odps = OdpsFactory.create(prop);
        // Two separate Odps instances are built from the same properties, one for each argument
        // slot of defaultStudioOdps.
        Odps otherOdps = OdpsFactory.create(prop);
        StudioOdps studioOdps = StudioOdps.defaultStudioOdps(odps, otherOdps);
        studioOdps.setEndpoint(access.getEndPoint());

        // projectAccess is assigned directly after construction, so it is already set when
        // loadFunctionSignatures runs on the next line.
        StudioOdpsProject studioProject = new StudioOdpsProject(null, studioOdps);
        studioProject.projectAccess = access;
        studioProject.loadFunctionSignatures(null, true);

        studioProject.setLocalRun(true);
        return studioProject;
    }

    public static void deleteProjectData(String project) {
        // Only the warehouse data under the project is removed; the meta folder made by
        // getLocalProject stays. deleteQuietly raises no error if the folder is missing.
        String path = Paths.get(LocalRunConfigs.getWarehousePath(), project).toString();
        FileUtils.deleteQuietly(new File(path));
    }

    public static void deleteLocalTable(String project, String table) {
        TableProcessor processor = new TableProcessor();
        // The metadata is dropped before the data; if dropTableMeta throws, dropTableData is
        // skipped and the exception is only printed.
        try {
            processor.dropTableMeta(project, table);
            processor.dropTableData(project, table);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // delete the resource ddl file and the data file it points to
    public static void deleteLocalResource(String project, String name) {
        String rootPath = LocalRunConfigs.getResourcePath(project);
        String ddlPath = Paths.get(rootPath, name + ".ddl").toString();
        File ddlFile = new File(ddlPath);

        if (ddlFile.exists()) {
            try {
                String content;
                try (BufferedReader reader = new BufferedReader(new FileReader(ddlFile))) {
                    content = reader.readLine();
                }
                // The DDL has the form add TYPE 'TYPE/name'; as written by writeResourceDdlFile,
                // so the third space-separated token holds the relative path. For example, "add
                // FILE 'FILE/a.txt';" gives the token 'FILE/a.txt'; and stripping the quotes and
                // semicolon leaves FILE/a.txt.
                String subPath = content.split(" ")[2]
                        .replace("'", "").replace(";", "");
                String dataPath = Paths.get(rootPath, subPath).toString();
                File dataFile = new File(dataPath);

                // The DDL is deleted even when the data file it names no longer exists.
                ddlFile.delete();
                if (dataFile.exists()) {
                    dataFile.delete();
                }
            } catch (Exception e) {
                StudioManager.getInstance().getStudioLogger().error(LocalRunProjectUtil.class,
                        "delete local resource error! resource name:" + name);
            }

        }
    }

    public static void deleteLocalFunction(String project, String name) {
        // Functions have only a DDL file, so there is no data file to follow here.
        String ddlPath = Paths.get(LocalRunConfigs.getFunctionPath(project), name + ".ddl").toString();
        File ddlFile = new File(ddlPath);

        if (ddlFile.exists()) {
            ddlFile.delete();
        }
    }

    public static void writeResourceDdlFile(ResourceCommand.Type type, String name, File ddlFile) {
        String resourceTypeStr = type.name();
        // For type FILE and name a.txt, the DDL is add FILE followed by the literal form of
        // FILE/a.txt and a semicolon; the relative path always starts with the type name.
        String ddl = "add " + resourceTypeStr + ' ' + StringLiteral.toLiteralString(resourceTypeStr + '/' + name) + ';';
        try (PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(ddlFile), "UTF-8"))) {
            w.write(ddl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeFunctionDdlFile(String project, String mainClass, String name, List<String> useList, File ddlFile) {
        StringBuilder buf = new StringBuilder();
        buf.append("create function ");
        buf.append(name);
        // For project p, class com.x.Udf, name f and uses res/a.jar and b.jar, the result is
        // create function f as 'com.x.Udf' using 'p/resources/a.jar,p/resources/b.jar'; and a
        // newline. An empty use list gives using ''.
        buf.append(" as '").append(mainClass).append("' using '");
        boolean first = true;
        for (String element : useList) {
            if (first) {
                first = false;
            } else {
                buf.append(',');
            }
            String resName = element;
            // Only the part after the last slash is kept. A slash at index 0 is not trimmed,
            // because the check needs lastSlash > 0.
            int lastSlash = resName.lastIndexOf('/');
            if (lastSlash > 0) {
                resName = resName.substring(lastSlash + 1);
            }
            buf.append(project).append("/resources/").append(resName);
        }
        buf.append("';\n");
        try (PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(ddlFile), "UTF-8"))) {
            w.write(buf.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void copyLocalTableWarehouseMeta(String srcProject, String dstProject, String tableName) {
        TableProcessor processor = new TableProcessor();
        try {
            // The destination comes first in the argument list, and the table keeps the same name
            // in both projects.
            processor.copyTableWareHouseMeta(dstProject, tableName, srcProject, tableName);
        } catch (IOException e) {
            StudioManager.getInstance().getStudioLogger().error(LocalRunProjectUtil.class,
                    "copy lcoal table resource name:" + tableName);
        }
    }

    public static void createLocalTableWarehouseMeta(Table table, String dstProject) {
        MetaOpInfo metaOpInfo = new MetaOpInfo(
                dstProject, table.getName(),
                MetaOpInfo.MetaOpType.CreateTable
        );
        metaOpInfo.comment = table.getComment();


        // Each column type is reparsed from its type name string into a TypeInfo. These columns
        // become the regular data columns.
        List<ColumnMeta> cols = table.getSchema().getColumns().stream().map(col -> {
            TypeInfo colTypeInfo = TypeInfoParser.getTypeInfoFromTypeString(col.getType().getName());
            ColumnMeta colMeta = new ColumnMeta(null, col.getName(), colTypeInfo);
            colMeta.comment = col.getComment();
            return colMeta;
        }).collect(Collectors.toList());

        // Partition columns are appended after all data columns and marked Partition. For example,
        // a table with id and name, partitioned by ds, gives [id, name, ds].
        if (table.isPartitioned()) {
            List<ColumnMeta> partColumns = table.getSchema().getPartitionColumns().stream().map(col -> {
                TypeInfo colType = TypeInfoParser.getTypeInfoFromTypeString(col.getType().getName());
                ColumnMeta ret = new ColumnMeta(col.getName(), colType);
                ret.comment = col.getComment();
                ret.colType = ColumnMeta.ColumnType.Partition;
                return ret;
            }).collect(Collectors.toList());
            cols.addAll(partColumns);
        }

        // writeMetaData writes the schema built above for dstProject/table in a single step.
        metaOpInfo.metaData = new DataSetMeta(cols);
        SchemaMetaGenerator schemaGenerator = new SchemaMetaGenerator(metaOpInfo);
        schemaGenerator.writeMetaData();
    }

}
