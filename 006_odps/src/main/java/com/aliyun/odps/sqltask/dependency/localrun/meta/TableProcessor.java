/*
 * Keeps a table's local files in step with table DDL: the DDL meta file, the "__schema__" file in
 * the table directory, and an empty "data" file for unpartitioned tables. Each method finds its
 * paths through LocalRunConfigs and rewrites text files line by line, either streaming from a
 * source file to a destination or buffering all lines before writing back. The copy and rename
 * methods need the source files to exist already. Instances hold no state, so calls share nothing
 * but the files on disk.
 */
package com.aliyun.odps.sqltask.dependency.localrun.meta;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.dependency.localrun.meta.generator.DdlMetaGenerator;
import com.aliyun.odps.sqltask.dependency.localrun.meta.generator.MetaOpInfo;
import com.aliyun.odps.sqltask.dependency.localrun.meta.generator.SchemaMetaGenerator;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class TableProcessor {

    public static Logger logger = ConsoleLogger.createLogger();

    /**
     * 查看table的meta文件是否存在
     * @param projectName 工程信息
     * @param tableName 表信息
     * @return 是否存在
     */
    public boolean isTableMetaExists(String projectName, String tableName) {
        String metaPath = LocalRunConfigs.getTableMetaPath(projectName, tableName);
        return new File(metaPath).exists();
    }

    /**
     * 生产出表相关的两个文件
     * @param metaOpInfo 表信息
     */
    public void createTable(MetaOpInfo metaOpInfo) {
        DdlMetaGenerator ddlGenerator = new DdlMetaGenerator(metaOpInfo);
        ddlGenerator.writeMetaData();

        SchemaMetaGenerator schemaGenerator = new SchemaMetaGenerator(metaOpInfo);
        schemaGenerator.writeMetaData();

        // Only a table with no partition column gets an empty "data" file; a table with a
        // partition column such as ds gets none.
        boolean hasPartitionCol = metaOpInfo.metaData.columnMeta.stream()
                .anyMatch(col -> col.colType == ColumnMeta.ColumnType.Partition);

        if (!hasPartitionCol) {
            try {
                // createNewFile returns false if the file already exists and throws if the table
                // directory is missing; either way the table's meta files are already written, and
                // a failure is only printed.
                new File(LocalRunConfigs.getTablePath(metaOpInfo.projectName, metaOpInfo.entityName), "data").createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除表的meta所在目录
     * @param projectName 工程名
     * @param tableName 表名
     */
    public void dropTableMeta(String projectName, String tableName) throws IOException {
        String ddlMetaDataPath = LocalRunConfigs.getTableMetaPath(projectName, tableName);
        // The whole parent directory of the meta file is deleted, so every file stored beside the
        // meta file goes with it.
        File ddlMetaDataFile = new File(ddlMetaDataPath).getParentFile();
        FileUtils.deleteDirectory(ddlMetaDataFile);
    }

    /**
     * 删除视图的meta所在目录
     * @param projectName 工程名
     * @param viewName 视图名
     */
    public void dropViewMeta(String projectName, String viewName) throws IOException {
        String ddlMetaDataPath = LocalRunConfigs.getViewMetaPath(projectName, viewName);
        // As with tables, the view's entire meta directory is removed, not just the meta file.
        File ddlMetaDataFile = new File(ddlMetaDataPath).getParentFile();
        FileUtils.deleteDirectory(ddlMetaDataFile);
    }

    public void dropTableData(String projectName, String tableName) throws IOException {
        String dataPath = LocalRunConfigs.getTablePath(projectName, tableName);
        File dataFile = new File(dataPath);
        // Removes the whole table directory, including "__schema__" and any "data" file.
        FileUtils.deleteDirectory(dataFile);
    }

    /**
     * 拷贝表
     * @param dstProject 目标Project
     * @param dstTable 目标表
     * @param srcProject 被拷贝的project
     * @param srcTable 被拷贝的表
     */
    public void copyTableMeta(
            String dstProject,
            String dstTable,
            String srcProject,
            String srcTable) throws IOException {
        // The destination file is created or truncated by PrintWriter, whose parent directory must
        // already exist or FileNotFoundException is thrown.
        String dstPath = new File(LocalRunConfigs.getTableMetaPath(dstProject, dstTable)).getAbsolutePath();
        String srcPath = new File(LocalRunConfigs.getTableMetaPath(srcProject, srcTable)).getAbsolutePath();

        try (BufferedReader reader = new BufferedReader(new FileReader(srcPath))) {
            try (PrintWriter writer = new PrintWriter(dstPath)) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // 替换成新的表名
                    if (line.toLowerCase().contains("create table")) {
                        // The whole create line is lowercased, not just the name: "CREATE TABLE
                        // P.T (" copied from p.t to q.u becomes "create table q.u (". The match is
                        // on the literal lowercase text project.table.
                        line = line.toLowerCase();
                        line = line.replace(srcProject.toLowerCase() + "." + srcTable.toLowerCase(),
                                dstProject.toLowerCase() + "." + dstTable.toLowerCase());
                    } else if (line.toLowerCase().contains("alter table")) {
                        if (line.toLowerCase().contains("add partition")) {
                            // Add-partition lines are dropped, so the copy keeps the table
                            // definition but none of the source's partitions.
                            continue;
                        }
                    }
                    writer.println(line);
                }
            }
        }
    }

    /**
     * 复制底层数据的表
     */
    public void copyTableWareHouseMeta (
            String dstProject,
            String dstTable,
            String srcProject,
            String srcTable) throws IOException {
        // Copies "__schema__" verbatim except that the project= and table= lines get the
        // destination names, e.g. "table=t" becomes "table=u".
        String dstPath = new File(LocalRunConfigs.getTablePath(dstProject, dstTable), "__schema__").getAbsolutePath();
        String srcPath = new File(LocalRunConfigs.getTablePath(srcProject, srcTable), "__schema__").getAbsolutePath();

        try (BufferedReader reader = new BufferedReader(new FileReader(srcPath))) {
            try (PrintWriter writer = new PrintWriter(dstPath)) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("project=")) {
                        line = "project=" + dstProject;
                    }
                    if (line.startsWith("table=")) {
                        line = "table=" + dstTable;
                    }
                    writer.println(line);
                }
            }
        }
    }


    /**
     * 往表中添加列
     * @param projectName 工程名信息
     * @param tableName 表名
     * @param newMeta 元数据
     */
    public void addColumnToTableMeta(
            String projectName,
            String tableName,
            List<ColumnMeta> newMeta) {
        List<String> newContent = new ArrayList<>();
        String metaPath = LocalRunConfigs.getTableMetaPath(projectName, tableName);

        try (BufferedReader reader = new BufferedReader(new FileReader(metaPath))) {
            // 遍历每行
            String line = null;
            // inColPart turns on at the first create-table line containing "("; the next line that
            // does not end with "," is taken as the last existing column. colsAdded stops any
            // later create-table line from starting a second insertion. With "`a` bigint," then
            // "`b` string" and one new column c int, the output holds "`b` string," then "`c`
            // int".
            boolean inColPart = false;
            boolean colsAdded = false;
            while((line = reader.readLine()) != null) {
                String lowLine = line.toLowerCase();
                if(!colsAdded && lowLine.contains("create table") && lowLine.contains("(")) {
                    inColPart = true;
                    // 不需要修改行
                    newContent.add(line);
                } else if(inColPart && !line.endsWith(",")) {
                    // 我们需要增加最后一个列
                    // 原始的行最后需要增加一个,
                    newContent.add(line + ',');
                    for(int i = 0; i < newMeta.size(); i++) {
                        ColumnMeta meta = newMeta.get(i);
                        // Each new column is a backquoted name, a space and typeInfo.toString();
                        // only the final new column has no trailing comma.
                        newContent.add( "`" + meta.colName + "` " + meta.typeInfo.toString() + ( (i != newMeta.size() - 1) ? "," : "" ) );
                    }
                    inColPart = false;
                    colsAdded = true;
                } else {
                    // 普通行直接加入
                    newContent.add(line);
                }
            }
        } catch (IOException e) {
            // After a read failure newContent holds only part of the file, so nothing is
            // written back.
            e.printStackTrace();
            return;
        }

        // 写入
        try (PrintWriter writer = new PrintWriter(metaPath)) {
            newContent.forEach(
                    contentLine -> {
                        writer.println(contentLine);
                    }
            );
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新命名表
     * @param projectName 原表所在的project
     * @param tableName 原表名
     * @param newProj 新的project
     * @param newName 新的表名
     */
    public void renameTableMeta(String projectName, String tableName, String newProj, String newName) throws IOException {
        // Loads the table and partition metadata under the old name, retargets both to the new
        // project and name, and writes the new DDL meta. Only then is the old meta directory
        // deleted, so the loads still find it.
        MetaOpInfo createTableInfo = MetaOpInfo.loadTableMetaFromOdps(projectName, tableName);
        createTableInfo.projectName = newProj;
        createTableInfo.entityName = newName;

        // Partition entries are retargeted too, so the regenerated partition lines name the new
        // table.
        List<MetaOpInfo> addPartInfos = MetaOpInfo.loadPartitionMetaFromOdps(projectName, tableName);
        addPartInfos.forEach(
                (info) -> {
                    info.projectName = newProj;
                    info.entityName = newName;
                }
        );

        DdlMetaGenerator.writeDdlMeta(createTableInfo, addPartInfos);

        String oldMetaDir = new File(LocalRunConfigs.getTableMetaPath(projectName, tableName)).getParent();
        FileUtils.deleteDirectory(new File(oldMetaDir));
    }

    /**
     * 修改表的注释
     * @throws IOException
     */
    public void changingTableComment(String projectName, String tableName, String newComment) throws IOException {
        // Rewrites the DDL meta under the same project and name with only the comment changed,
        // regenerating the existing partition lines alongside it.
        MetaOpInfo createTableInfo = MetaOpInfo.loadTableMetaFromOdps(projectName, tableName);
        createTableInfo.projectName = projectName;
        createTableInfo.entityName = tableName;
        createTableInfo.comment = newComment;

        List<MetaOpInfo> addPartInfos = MetaOpInfo.loadPartitionMetaFromOdps(projectName, tableName);

        DdlMetaGenerator.writeDdlMeta(createTableInfo, addPartInfos);
    }

    public void renameTableWareHouseMeta(String projectName, String tableName, String newProj, String newName) throws IOException {
        // Buffers "__schema__" with new project= and table= values, writes it back in place, then
        // renames the table directory.
        File oldMeta = new File(LocalRunConfigs.getTablePath(projectName, tableName), "__schema__");
        List<String> newContent = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(oldMeta))) {
            String line = null;
            while((line = reader.readLine()) != null) {
                if(line.startsWith("project=")) {
                    // Since the line starts with "project=", substring(0, idx) is "project", so
                    // only the value after the first "=" is replaced.
                    int idx = line.indexOf("=");
                    newContent.add(line.substring(0, idx) + "=" + newProj);
                } else if(line.startsWith("table=")) {
                    int idx = line.indexOf("=");
                    newContent.add(line.substring(0, idx) + "=" + newName);
                } else {
                    newContent.add(line);
                }
            }
        }
        try (PrintWriter writer = new PrintWriter(oldMeta)) {
            newContent.forEach(
                    contentLine -> {
                        writer.println(contentLine);
                    }
            );
        }

        // 重命名文件夹 包括parent文件夹
        File parentFile = oldMeta.getParentFile();
        // The renamed directory stays under the same parent and only its last name changes to
        // newName; newProj appears only inside "__schema__".
        File newParent = new File(parentFile.getParent(), newName);
        parentFile.renameTo(newParent);
    }
}
