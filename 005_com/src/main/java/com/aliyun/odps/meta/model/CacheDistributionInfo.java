/*
 * Flattens a nested map of machine id to (group to page list) into (machine name, "group#page")
 * pairs and drops pages named "meta". Machine names are looked up in MachineId2Name, and the
 * result order follows the maps' iteration order.
 */
package com.aliyun.odps.meta.model;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CacheDistributionInfo {
  private Map<Integer, String> MachineId2Name;
  private Map<Integer, Map<String, List<String >>> PageLocation;

  /**
   * Example: PageLocation {3: {"g1": ["p0", "meta"]}} with MachineId2Name {3: "m3"} gives [("m3",
   * "g1#p0")]. An id missing from MachineId2Name gives a null machine name.
   */
  public List<Map.Entry<String, String>> getMachinePageEntry() {
    List<Map.Entry<String, String>> res = new ArrayList<>();
    PageLocation.entrySet().forEach(
        entry -> {
          String machineName = MachineId2Name.get(entry.getKey());
          entry.getValue().entrySet().forEach(
              entry2 -> {
                List<String> pageList = entry2.getValue();
                pageList.stream().filter(page -> !page.equals("meta")).forEach(
                    page -> {
                      res.add(new AbstractMap.SimpleEntry(machineName, formatPageInfoForSplit(entry2.getKey(), page)));
                    }
                );
          });
        }
    );
    return res;
  }

  private String formatPageInfoForSplit(String group, String page) {
    return group + "#" + page;
  }
}
