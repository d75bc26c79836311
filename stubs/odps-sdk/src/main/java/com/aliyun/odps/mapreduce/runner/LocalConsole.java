/*
 * The service console's part of a job submission, for the local MapReduce and graph hosts: the
 * console's jar command adds resources (-resources a,b) and settings (-conf file) to the job a
 * driver submits. Here they come from the system properties odps.cache.resources (comma-separated
 * resource names) and odps.job.conf (a configuration file of
 * <property><name>..</name><value>..</value></property> entries); the driver's own settings win.
 */
package com.aliyun.odps.mapreduce.runner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.aliyun.odps.conf.Configuration;

public final class LocalConsole {

  public static final String RESOURCES = "odps.cache.resources";
  public static final String CONF = "odps.job.conf";

  private LocalConsole() {
  }

  /** Adds the conf file's settings the job lacks, and the resources to those listed under key. */
  public static void apply(Configuration job, String resourcesKey) throws IOException {
    String file = System.getProperty(CONF);
    if (file != null && !file.isEmpty()) {
      try {
        NodeList props = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(file)).getElementsByTagName("property");
        for (int i = 0; i < props.getLength(); i++) {
          Element p = (Element) props.item(i);
          String name = p.getElementsByTagName("name").item(0).getTextContent().trim();
          if (job.get(name) == null) {
            job.set(name, p.getElementsByTagName("value").item(0).getTextContent());
          }
        }
      } catch (Exception e) {
        throw new IOException("ODPS-0720001: Invalid conf file " + file + ": " + e, e);
      }
    }
    String resources = System.getProperty(RESOURCES, "");
    List<String> names = new ArrayList<>(Arrays.asList(job.get(resourcesKey, "").split(",")));
    for (String r : resources.split(",")) {
      if (!r.trim().isEmpty() && !names.contains(r.trim())) {
        names.add(r.trim());
      }
    }
    names.remove("");
    if (!names.isEmpty()) {
      job.set(resourcesKey, String.join(",", names));
    }
  }
}
