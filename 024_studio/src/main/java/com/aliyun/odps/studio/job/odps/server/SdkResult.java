/*
 * Adapts an SDK task result to ResultEx by passing both its text and its format string through
 * unchanged.
 */
package com.aliyun.odps.studio.job.odps.server;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.job.odps.ResultEx;

public class SdkResult implements ResultEx {
    private Instance.Result result;

    public SdkResult(Instance.Result result) {
        this.result = result;
    }

    @Override
    public String getString() {
        return result.getString();
    }

    @Override
    public String getFormat() {
        return result.getFormat();
    }
}
