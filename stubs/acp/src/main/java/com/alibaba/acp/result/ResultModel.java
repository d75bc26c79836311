// Stand-in for the maker's workspace-service result envelope (com.alibaba.acp); only the members
// 024_studio calls: the return code, message and value that the service's JSON answers carry.
package com.alibaba.acp.result;

public class ResultModel {
    private String returnCode;
    private String returnMessage;
    private Object returnValue;

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    public void setReturnMessage(String returnMessage) {
        this.returnMessage = returnMessage;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }
}
