/*
 * Declares the operations the project explorer can ask the UI layer to perform on projects,
 * tables, resources and editors, leaving how each is carried out to the implementation. Most
 * return nothing; getProjectInfoFromUserInput yields a project, and openResourceFile and
 * modifyProjectInfo yield a boolean whose meaning the implementation sets.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.Table;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.studio.project.explorer.localrun.LocalTable;
import com.aliyun.odps.studio.project.explorer.localrun.TableEx;
import com.aliyun.odps.studio.project.meta.EntityType;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;

import java.io.File;

public interface ProjectExplorerUIAction {
    void showProjectDetail(StudioOdpsProject odpsProject);
    void showTableDetails(StudioOdpsProject odpsProject, StudioOdpsTable odpsTable);

    /**
     * Import and export take a TableEx, while truncation is split between an SDK Table and a
     * LocalTable through two separate methods.
     */
    void exportData(StudioOdpsProject odpsProject, TableEx table);
    void importData(StudioOdpsProject odpsProject, TableEx table);

    void loadSpecificEntity(StudioOdpsProject odpsProject, EntityType entityType);
    void generateStatement(StudioOdpsProject odpsProject, String statement);

    StudioOdpsProject getProjectInfoFromUserInput();
    void addProjectsFromBase();
    void addProjectFromLocal();
    boolean openResourceFile(Resource resource, String filePath);
    boolean modifyProjectInfo(StudioOdpsProject project);

    void newSqlEditor(StudioOdpsProject project);
    void openOdpsConsole(String defaultProjectName, File nodeDir);

    void truncateTable(Table table);

    void truncateLocalTable(LocalTable table);

    void openTableEditor(StudioOdpsProject project, StudioOdpsTable table);

    void openCreateTableEditor(StudioOdpsProject project);

    void showUserPrivilege();
}
