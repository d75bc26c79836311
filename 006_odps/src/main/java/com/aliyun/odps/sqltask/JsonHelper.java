/*
 * Holds one shared Gson configuration and small helpers for reading string fields from a parsed
 * JSON object.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.compiler.lot.ProtoTypeAdapter;
import com.aliyun.odps.sqltask.job.JobStatus;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.bind.TreeTypeAdapter;
import com.google.protobuf.Message;

public class JsonHelper {
    /**
     * Built once at class load: HTML characters stay unescaped, output is indented, any protobuf
     * Message subtype goes through ProtoTypeAdapter, and InputCounter uses its own deserializer.
     */
    static Gson gson = new GsonBuilder()
    		.disableHtmlEscaping()
    		.setPrettyPrinting()
    		.registerTypeAdapterFactory(
                    TreeTypeAdapter.newTypeHierarchyFactory(Message.class,
                            new ProtoTypeAdapter())).registerTypeAdapter(JobStatus.InputCounter.class,
                    JobStatus.InputCounter.DESERIALIZER)
            .create();

    /**
     * Returns the same instance on every call.
     */
    public static Gson create() {
        return gson;
    }

    /**
     * The two overloads differ only when the field is absent: this one throws
     * OdpsSqlTaskException, the other returns the given default.
     */
    public static String getFieldByName(JsonObject obj, String name) {
        JsonElement value = obj.get(name);
        if (value == null) {
            throw new OdpsSqlTaskException("Json Object don't have field - " + name);
        }
        return value.getAsString();
    }

    public static String getFieldByName(JsonObject obj, String name, String defaultValue) {
        JsonElement value = obj.get(name);
        if (value == null) {
            return defaultValue;
        }
        return value.getAsString();
    }


}
