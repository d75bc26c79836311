/*
 * Holds the search criteria and page position for the SQL history query. SqlHistoryDao reads these
 * values to build its query and then stores back how many rows the page held.
 */
package com.aliyun.odps.studio.intellij.script.history;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.project.odps.ServiceProject;

import java.util.ArrayList;
import java.util.List;

public class SqlHistoryFilter {
    /**
     * Stands for "all projects"; getServiceProject maps it to null, which drops the project clause
     * from the query.
     */
    public static final ServiceProject ALL_PROJECT_INDICATOR = new ServiceProject(null, "ALL");
    public static final int ONE_PAGE_SIZE = 10;

    private int curPageNo = 0;
    private int curPageRecordNum = 0;
    private String fileName;
    private ServiceProject serviceProject;
    private String sqlSnippet;

    /**
     * The result puts the all-projects entry first, followed by the configured projects.
     */
    public static ServiceProject[] getAllOdpsProjects() {
        List<ServiceProject> result = new ArrayList<>();
        result.add(ALL_PROJECT_INDICATOR);
        result.addAll(StudioManager.getInstance().getStudioOdpsProjects().getServiceProjects());
        return result.toArray(new ServiceProject[result.size()]);
    }

    /**
     * A next page is assumed only when the last page came back full; if exactly 10 rows remained,
     * the next page is empty.
     */
    public boolean hasNextPage() {
        return curPageRecordNum == ONE_PAGE_SIZE;
    }

    /**
     * The record count is not cleared here, so hasNextPage stays true until the next query reports
     * its count.
     */
    public boolean nextPage() {
        if (hasNextPage()) {
            curPageNo++;
            return true;
        }
        return false;
    }

    public boolean hasPreviousPage() {
        return curPageNo > 0;
    }

    public boolean previousPage() {
        if (hasPreviousPage()) {
            curPageNo--;
            return true;
        }
        return false;
    }

    /**
     * For example, curPageNo 3 gives offset 30.
     */
    public int getCurrentOffset() {
        return curPageNo * ONE_PAGE_SIZE;
    }

    /**
     * Returns to the first page and clears every criterion; a null project means all projects.
     */
    public void reset() {
        curPageNo = 0;
        curPageRecordNum = 0;
        fileName = null;
        serviceProject = null;
        sqlSnippet = null;
    }

    public int getCurPageNo() {
        return curPageNo;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ServiceProject getServiceProject() {
        if (ALL_PROJECT_INDICATOR.equals(serviceProject)) {
            return null;
        }
        return serviceProject;
    }

    public void setServiceProject(ServiceProject serviceProject) {
        this.serviceProject = serviceProject;
    }

    public String getSqlSnippet() {
        return sqlSnippet;
    }

    public void setSqlSnippet(String sqlSnippet) {
        this.sqlSnippet = sqlSnippet;
    }

    public void setCurPageRecordNum(int curPageRecordNum) {
        this.curPageRecordNum = curPageRecordNum;
    }

}
