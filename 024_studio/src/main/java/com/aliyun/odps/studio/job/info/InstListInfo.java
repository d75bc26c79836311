/*
 * Mutable paging state for an instance list: counts, current page, a more-instances flag that
 * starts true, a date range, and an atomically updated loading flag.
 */
package com.aliyun.odps.studio.job.info;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class InstListInfo {
    public int count = 0;
    public int total = 0;
    public boolean hasMoreInstances = true;
    public int currentPage = 0;
    public AtomicBoolean isLoading = new AtomicBoolean(false);

    public Date start;
    public Date end;
}
