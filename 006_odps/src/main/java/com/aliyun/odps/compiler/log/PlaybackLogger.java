package com.aliyun.odps.compiler.log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Passes every log item on and also records it, so that a compilation can be played back: the
 * items go to "logs", other entries are added with put, and flush writes the whole record to the
 * stream as one JSON object.
 */
public class PlaybackLogger extends DecoratorLogger {
  /**
   * The record only reaches the stream on flush; close does not write it.
   */
  private final Writer out;
  private final JsonObject record = new JsonObject();
  private final JsonArray logs = new JsonArray();
  private Throwable unexpectedError;

  public PlaybackLogger(Logger target, OutputStream out) {
    super(target);
    this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    // The same array object is held by the record, so items added later appear in it. put("logs",
    // ...) would replace it.
    record.add("logs", logs);
  }

  @Override
  public void log(LogItem item) {
    // The item is passed on first, so the target gets it even if recording fails.
    super.log(item);
    try {
      JsonObject entry = new JsonObject();
      // String.valueOf turns a null level, param or position into "null" instead of failing.
      entry.addProperty("level", String.valueOf(item.getLevel()));
      entry.addProperty("category", item.getCategory());
      entry.addProperty("key", item.getMessageKey());
      JsonArray params = new JsonArray();
      if (item.getParams() != null) {
        for (Object param : item.getParams()) {
          params.add(String.valueOf(param));
        }
      }
      entry.add("params", params);
      if (item.getPos() != null) {
        entry.addProperty("pos", String.valueOf(item.getPos()));
      }
      logs.add(entry);
    } catch (RuntimeException e) {
      // Only the first failure is kept; later ones are dropped.
      if (unexpectedError == null) {
        unexpectedError = e;
      }
    }
  }

  @Override
  public void log(LogItemGroup group) {
    // Groups are passed on but never recorded.
    super.log(group);
  }

  public void put(String key, JsonElement value) {
    record.add(key, value);
  }

  public void flush() throws IOException {
    // With HTML escaping off, <, > and & are written as they are. Each flush writes the whole
    // record again.
    new GsonBuilder().disableHtmlEscaping().create().toJson(record, out);
    out.flush();
  }

  public void close() throws IOException {
    out.close();
  }

  /**
   * The first error met while recording an item, if any; recording never fails the compilation.
   */
  public Throwable getUnexpectedError() {
    return unexpectedError;
  }
}
