/*
 * Checked exception that carries a ResultModel with its message, so handlers can branch on the
 * model's return code.
 */
package com.aliyun.odps.studio.integration.base;

import com.alibaba.acp.result.ResultModel;

public class BaseSyncException extends Exception {
    private ResultModel resultModel;
    public BaseSyncException(String msg,ResultModel resultModel) {
        super(msg);
        this.resultModel=resultModel;
    }

    public ResultModel getResultModel() {
        return resultModel;
    }
}
