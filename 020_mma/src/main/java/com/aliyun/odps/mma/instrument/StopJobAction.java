package com.aliyun.odps.mma.instrument;

import lombok.Data;

/**
 * Order to stop the tasks of one job. taskId is the server's async task that carries the order; the
 * agent removes it once the tasks are stopped.
 */
@Data
public class StopJobAction {
    private Long jobId;
    /**
     * May be null; then the tasks are stopped but no server order is removed.
     */
    private Long taskId;
}
