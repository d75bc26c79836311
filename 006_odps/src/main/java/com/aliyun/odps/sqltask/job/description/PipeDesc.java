/*
 * Base pipe description whose Source and Destination maps and Mode string are written by Gson
 * under capitalized names, while transient fields are left out. Subclasses fill the maps and
 * override the task getters, which return empty strings here.
 */
package com.aliyun.odps.sqltask.job.description;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

public class PipeDesc {
  @SerializedName("Source")
  protected Map<String, String> source = new LinkedHashMap<>();
  @SerializedName("Destination")
  protected Map<String, String> dest = new LinkedHashMap<>();
  @SerializedName("Mode")
  protected String mode;
  protected transient boolean isDependentPipe = false;
  public void setMode(String mode) {
    this.mode = mode;
  }

  public String getMode() {
    return this.mode;
  }

  public String getDstTask() {
    return "";
  }

  public String getSrcTask() {
    return "";
  }

  /**
   * Task M1 with op TS1 yields M1:TS1.
   */
  protected String getAccessPoint(String task, String op) {
    return task + ":" + op;
  }

  public boolean isDependentPipe() {
    return isDependentPipe;
  }
}
