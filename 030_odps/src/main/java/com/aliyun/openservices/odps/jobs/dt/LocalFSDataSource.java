/*
 * Data source for a local file, whose path is also its absolute path. Rolling size, rolling record
 * count and a print-title flag are kept in the inherited properties map under the keys below, so
 * unset options read back as null.
 */
package com.aliyun.openservices.odps.jobs.dt;

import com.aliyun.openservices.odps.common.utils.CodingUtils;

public class LocalFSDataSource extends DTDataSource {
    private static final String ROLLING_SIZE_KEY = "rolling.size";
    private static final String ROLLING_RECORD_COUNT_KEY = "rolling.record.count";
    private static final String PRINT_TITLE_KEY = "print.title";

    private String filePath;

    public LocalFSDataSource(String filePath) {
        setFilePath(filePath);
    }

    /**
     * Returns the stored path unchanged, with no scheme prefix, unlike the other data sources
     * here.
     */
    @Override
    public String getAbsolutePath() {
        return filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        CodingUtils.assertStringNotNullOrEmpty(filePath, "filePath");
        this.filePath = filePath;
    }

    public Long getRollingSize() {
        return this.<Long>getProperty(ROLLING_SIZE_KEY);
    }

    public void setRollingSize(Long value) {
        this.setProperty(ROLLING_SIZE_KEY, value);
    }

    public Long getRollingRecordCount() {
        return this.<Long>getProperty(ROLLING_RECORD_COUNT_KEY);
    }

    public void setRollingRecordCount(Long value) {
        this.setProperty(ROLLING_RECORD_COUNT_KEY, value);
    }

    /**
     * Returns a Boolean, so an unset flag is null rather than false.
     */
    public Boolean isPrintTitle() {
        return this.<Boolean>getProperty(PRINT_TITLE_KEY);
    }

    public void setPrintTitle(Boolean value) {
        this.setProperty(PRINT_TITLE_KEY, value);
    }
}
