// Stand-in for the migration API SDK model of the same name: only the members the migration agent uses.
package com.aliyun.maxcompute20220104.models;

public class ListMmsDataSourceActionsResponse {
    private final ListMmsDataSourceActionsResponseBody body;

    public ListMmsDataSourceActionsResponse(ListMmsDataSourceActionsResponseBody body) { this.body = body; }

    public ListMmsDataSourceActionsResponseBody getBody() { return body; }
}
