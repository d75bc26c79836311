/*
 * Callback that receives one error message text at a time.
 */
package com.aliyun.odps.studio.integration.base.entity;

public interface ErrorMsgHandler {

    void handleError(String errorMsg);


}
