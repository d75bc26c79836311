// Stand-in for the migration API SDK model of the same name: only the members the migration agent uses.
package com.aliyun.maxcompute20220104.models;

import java.util.LinkedHashMap;

public class ListMmsDataSourceActionsResponseBody {
    /** The instruction as the service sends it: the agent maps its fields by JSON name. */
    public ListMmsDataSourceActionsResponseBodyData data;

    public static class ListMmsDataSourceActionsResponseBodyData extends LinkedHashMap<String, Object> {
    }
}
