/*
 * Holds the settings of one GraphScope job: a worker count and a user resource, both kept as
 * strings, plus a map of extra string pairs. putExtraInfo and getExtraInfoWithKey throw
 * OdpsException on a null key or value and on a missing key.
 */
package com.aliyun.odps.graph.job;

import com.aliyun.odps.OdpsException;

import java.util.HashMap;
import java.util.Map;

public class GraphScopeJobConf {
  private String workerNum;
  private String graphScopeUserResource;

  private Map<String, String> extraInfo = new HashMap<String, String>();

  public String getWorkerNum() {
    return workerNum;
  }

  public void setWorkerNum(String workerNum) {
    this.workerNum = workerNum;
  }

  public String getGraphScopeUserResource() {
    return graphScopeUserResource;
  }

  public void setGraphScopeUserResource(String graphScopeUserResource) {
    this.graphScopeUserResource = graphScopeUserResource;
  }
  
  public void putExtraInfo(String key, String value) throws OdpsException {
    if(key != null && value != null) {
      extraInfo.put(key, value);
    } else {
      throw new OdpsException("Failed to put extra info, key or value is null");
    }
  }
  
  public String getExtraInfoWithKey(String key) throws OdpsException {
    if(key == null) {
      throw new OdpsException("Key can not be null");
    }
    
    // A missing key throws rather than returning null, so callers need no null check on the
    // result.
    String value = extraInfo.get(key);
    if(value == null) {
      throw new OdpsException("Failed to find value of key");
    }
    
    return value;
  }

  /**
   * Returns the backing map itself, so entries a caller adds or removes through it are seen by
   * later getExtraInfoWithKey calls.
   */
  public Map<String, String> getExtraInfo() {
    return extraInfo;
  }
  
}
