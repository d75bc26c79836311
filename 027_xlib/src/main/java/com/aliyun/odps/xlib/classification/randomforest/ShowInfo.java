package com.aliyun.odps.xlib.classification.randomforest;

import java.util.List;

public class ShowInfo {
  /**
   * Plain holder: bfsID defaulting to -1, plus parent class group names and their order.
   */
  public int bfsID = -1;
  public List<String> parentClassGroupNames = null;
  public Integer[] parentClassGroupNamesShowOrder = null;
}
