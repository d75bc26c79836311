/*
 * Holds a request's outcome: error code and message, result text, query and DDL instance ids, and
 * privilege response.
 */
package com.aliyun.odps.metadata.client;

import com.aliyun.apsara.odps.metadata.catalog.api.PrivilegeDDLRsp;

public class ExecuteResult {
    public int errorCode;
    public String errorMsg;
    public String result;
    public String queryId;
    public String ddlInstanceId;
    public PrivilegeDDLRsp privRsp;

    public int resultFormat = 0;

    ExecuteResult() {

    }

}
