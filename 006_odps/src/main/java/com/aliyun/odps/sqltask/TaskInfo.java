/*
 * Holds one task's identity, optional attributes and SQL content. It is built either by the public
 * constructor or from a JSON description through fromJson. The JSON path keeps the content as raw
 * XML and parses it on the first getContent call. Content then reads the root element name to pick
 * the task mode, and the Query and Config children for the SQL text and a JSON settings map.
 * Optional attributes such as acl and priority live in one string map, read through
 * getOptionalValue.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.sqltask.contract.TaskStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class TaskInfo {

  private String curProj;
  private String user;
  private String name;
  private Content content;
  private String contentXml;
  private Map<String, String> optional;
  private TaskStatus taskStatus;
  private String instanceId;
  private String jobRunningCluster;
  private String rerunReson;

  public enum TaskMode {
    NORMAL, SQLCOST, SQLPLAN
  }

  public TaskInfo(String instanceId, String project, String user, String taskName,
                  Content content, String cluster, String acl) {
    this.instanceId = instanceId;
    this.curProj = project;
    this.user = user;
    this.name = taskName;
    this.content = content;
    this.rerunReson = "";
    this.jobRunningCluster = cluster;

    // Only acl is set here, so priority, EmpId and similar getters return null for tasks built
    // this way.
    optional = new HashMap<>();
    optional.put("acl", acl);
  }

  /**
   * Used only by fromJson, which fills the fields one by one; content stays null until getContent
   * parses contentXml.
   */
  private TaskInfo() {
  }

  public String getCurProj() {
    return curProj;
  }

  public String getUser() {
    return user;
  }

  public String getName() {
    return name;
  }

  public Content getContent() {
    // Content built by the constructor is returned as is. JSON-built tasks parse the XML once and
    // cache the result.
    if (content == null) {
      content = Content.fromXml(contentXml);
    }

    return content;
  }

  public String getInstanceId() {
    return instanceId;
  }

  public String getJobRunningCluster() {
    return jobRunningCluster;
  }

  public String getRerunReson() {
    return rerunReson;
  }

  public TaskStatus getTaskStatus() {
    return taskStatus;
  }

  private String getOptionalValue(String key) {
    // The map is null when the JSON has no non-empty "optional" field.
    if (optional == null) {
      return null;
    }
    return optional.get(key);
  }

  public String getAclString() {
    return getOptionalValue("acl");
  }

  public String getPriority() {
    return getOptionalValue("priority");
  }

  public String getEmpId() {
    return getOptionalValue("EmpId");
  }

  public String getTaskIndexNumber() {
    String index = getOptionalValue("task_index");
    // A missing task index reads as "0".
    return index == null ? "0" : index;
  }

  public boolean isSyncFallback() {
    // Only the exact string "true" counts; null or any other spelling gives false.
    return "true".equals(getOptionalValue("IsSyncFallback"));
  }
  public void setJobRunningCluster(String jobRunningCluster) {
    this.jobRunningCluster = jobRunningCluster;
  }

  public static TaskInfo fromJson(String json) {
    JsonParser parser = new JsonParser();
    JsonElement element = parser.parse(json);
    // Only a top-level JSON object is accepted; arrays and primitives are rejected with the input
    // in the message.
    if (!element.isJsonObject()) {
      throw new OdpsSqlTaskException("Invalid Context" + json);
    }

    TaskInfo taskInfo = new TaskInfo();
    JsonObject obj = element.getAsJsonObject();
    taskInfo.curProj = JsonHelper.getFieldByName(obj, "curProject");
    taskInfo.user = JsonHelper.getFieldByName(obj, "user");
    taskInfo.name = JsonHelper.getFieldByName(obj, "name");
    taskInfo.instanceId = JsonHelper.getFieldByName(obj, "instanceId");
    taskInfo.contentXml = JsonHelper.getFieldByName(obj, "content");
    taskInfo.rerunReson = JsonHelper.getFieldByName(obj, "reRunReason");
    taskInfo.jobRunningCluster = JsonHelper.getFieldByName(obj, "jobRunningCluster");

    // The optional attributes arrive as a JSON object encoded inside a string, so that string is
    // parsed a second time into the map.
    String optional = JsonHelper.getFieldByName(obj, "optional");
    if (optional != null && !optional.isEmpty()) {
      taskInfo.optional = JsonHelper.create().fromJson(optional, Map.class);
    }
    // A missing taskStatus means Ready. A present one is a numeric code mapped by parse.
    taskInfo.taskStatus = obj.has("taskStatus")
        ? parse(JsonHelper.getFieldByName(obj, "taskStatus")) : TaskStatus.Ready;

    return taskInfo;
  }

  public static class Content {
    private TaskMode taskMode;
    private Map<String, String> settings;

    public TaskMode getTaskMode() {
      return taskMode;
    }

    public Map<String, String> getSettings() {
      return settings;
    }

    public String getSql() {
      return sql;
    }

    private String sql;

    public Content(TaskMode mode, Map<String, String> settings, String sql) {
      this.taskMode = mode;
      this.settings = settings;
      this.sql = sql;
    }

    private Content() {
    }

    private static Content fromXml(String xml) {
      Content content = new Content();
      content.parseFrom(xml);
      return content;
    }

    private void parseFrom(String taskXml) {
      SAXReader saxReader = new SAXReader();
      try {
        // task xml never needs external entities or DTDs
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document dom = saxReader.read(new StringReader(taskXml));
        Element root = dom.getRootElement();
        if (root != null) {
          // Root names are matched case-sensitively, and any other root name gives NORMAL.
          if (root.getName().equals("SQLCost")) {
            taskMode = TaskMode.SQLCOST;
          } else if (root.getName().equals("SQLPlan")) {
            taskMode = TaskMode.SQLPLAN;
          } else {
            taskMode = TaskMode.NORMAL;
          }

          parseTaskContent(root.elements());
        } else {
          // A parsed document without a root element is rejected.
          throw new OdpsSqlTaskException();
        }
      } catch (DocumentException e) {
        // Both XML reading failures and parser feature setup failures are wrapped in
        // OdpsSqlTaskException.
        throw new OdpsSqlTaskException(e);
      } catch (SAXException e) {
        throw new OdpsSqlTaskException(e);
      }
    }

    /**
     * Only direct children of the root are read. A later Query element overwrites an earlier one's
     * SQL.
     */
    private void parseTaskContent(List<Element> elements) {
      for (Element ele : elements) {
        if (ele.getName().equals("Query")) {
          sql = ele.getText();
        } else if (ele.getName().equals("Config")) {
          // Each Property is read from its Name and Value children; a missing child leaves that
          // side as an empty string. For example, Name "settings" with Value {"a":"b"} gives
          // settings {a=b}.
          for (Object properties : ele.elements("Property")) {
            String key = "";
            String value = "";
            for (Object property : ((Element) properties).elements()) {
              if (((Element) property).getName().equals("Name")) {
                key = ((Element) (property)).getText();
              }
              if (((Element) property).getName().equals("Value")) {
                value = ((Element) (property)).getText();
              }
            }

            // A property with type mr is refused outright.
            if ("type".equals(key) && "mr".equals(value)) {
              throw new UnsupportedOperationException("");
            } else if (key.equals("settings")) {
              // A later settings property replaces an earlier one. Without any, settings stays
              // null.
              settings = JsonHelper.create().fromJson(value,
                  new TypeToken<Map<String, String>>() {
                  }.getType());
            } else if (key.equals("aliases")) {
            }
          }
        }
      }
    }
  }

  /**
   * The value must be an integer string, or parseInt throws NumberFormatException. A code that
   * matches no status's value() gives UnKnowned.
   */
  private static TaskStatus parse(String value) {
    int intValue = Integer.parseInt(value);
    for (TaskStatus taskStatus : TaskStatus.values()) {
      if (taskStatus.value() == intValue) {
        return taskStatus;
      }
    }
    return TaskStatus.UnKnowned;
  }

}
