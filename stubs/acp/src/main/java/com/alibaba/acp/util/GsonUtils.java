// Stand-in for the maker's Gson settings (com.alibaba.acp); longDateGson reads and writes dates as
// epoch milliseconds, the form the workspace service's JSON uses.
package com.alibaba.acp.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Date;

public class GsonUtils {
    public static final Gson longDateGson = new GsonBuilder()
        .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(d.getTime()))
        .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (e, t, c) -> new Date(e.getAsLong()))
        .create();
}
