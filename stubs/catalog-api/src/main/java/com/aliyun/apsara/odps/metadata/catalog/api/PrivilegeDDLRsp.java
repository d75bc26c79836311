// Stand-in for the catalog service's privilege-DDL response type; 019's ExecuteResult only holds one.
package com.aliyun.apsara.odps.metadata.catalog.api;

public class PrivilegeDDLRsp {
}
