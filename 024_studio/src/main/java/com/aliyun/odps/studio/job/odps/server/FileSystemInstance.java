/*
 * Serves a saved instance entirely from the model that loadInstance reads from a file, without
 * calling the service. Each getter re-reads one saved answer. Status, source, task status, result
 * and progress answers are parsed as XML on every call through the xml, child and elements
 * helpers. The queue answer is parsed as JSON. Id, project and endpoint come from the query
 * parameters of the saved logview URL. Quota, summary and task info have no saved answer and
 * return fixed empty values, and stop throws.
 */
package com.aliyun.odps.studio.job.odps.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.job.info.InstanceTransfer;
import com.aliyun.odps.studio.job.odps.AbstractOfflineInstanceEx;
import com.aliyun.odps.studio.job.odps.QueueingInfoEx;
import com.aliyun.odps.studio.job.odps.ResultEx;
import com.aliyun.odps.studio.job.odps.StageProgressEx;
import com.aliyun.odps.studio.job.odps.TaskEx;
import com.aliyun.odps.studio.job.odps.TaskStatusEx;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An instance saved to a file in the first format ({@link InstanceTransfer.FileSystemInstanceModel}):
 * the service's answers to the status, queue, task status, source, detail, result and progress
 * requests, read back as they were given. A saved instance can't be stopped.
 */
public class FileSystemInstance extends AbstractOfflineInstanceEx {

    /**
     * Set by loadInstance and read by every getter except getVirtualFileName, isSuccessful,
     * getTaskName, getTaskNames and the ones that return fixed values.
     */
    private InstanceTransfer.FileSystemInstanceModel model;

    public FileSystemInstance(String filePath) throws Exception {
        super(filePath);
    }

    @Override
    protected void loadInstance(String filePath) throws Exception {
        // Reads the whole file at once, so later getters never touch the file again.
        model = InstanceTransfer.readFileSystemInstanceModel(filePath);
    }

    /** The root element of a saved XML answer, or null when it is missing, no XML or declares a DOCTYPE. */
    private static Element xml(String text) {
        if (StringUtil.isBlank(text)) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature on, a DOCTYPE makes parse throw, and the catch below turns that
            // into null. The factory's default is not namespace-aware, so tag names match as
            // written.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            // Malformed text gives null instead of an exception, and the helpers below treat a
            // null root as empty. A broken answer therefore reads like a missing one.
            return null;
        }
    }

    /** The text of the first child element of that name, or null. */
    private static String child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        // getElementsByTagName matches descendants at any depth in document order, so the first
        // match anywhere below parent is the one returned.
        NodeList nodes = parent.getElementsByTagName(name);
        // getTextContent joins all the text below the element, so an empty element gives "" rather
        // than null.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /**
     * All descendants with that name, in document order. A null parent gives an empty list, so
     * loops over a missing answer run zero times.
     */
    private static List<Element> elements(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            NodeList nodes = parent.getElementsByTagName(name);
            for (int i = 0; i < nodes.getLength(); i++) {
                // The cast holds because getElementsByTagName returns only element nodes.
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static Date date(String httpDate) {
        if (StringUtil.isBlank(httpDate)) {
            return null;
        }
        // Expects the HTTP date form. Text in any other form throws DateTimeParseException rather
        // than returning null.
        return Date.from(ZonedDateTime.parse(httpDate, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
    }

    private static int number(String text) {
        // Blank reads as 0. Text outside int range, such as 3000000000 (above 2147483647), throws
        // NumberFormatException, which is why record counts go through the long parser below.
        return StringUtil.isBlank(text) ? 0 : Integer.parseInt(text.trim());
    }

    private static long records(String text) {
        return StringUtil.isBlank(text) ? 0 : Long.parseLong(text.trim());
    }

    @Override
    public boolean isTerminated() {
        // The comparison ignores case. A missing status gives null and therefore false.
        return "Terminated".equalsIgnoreCase(getStatus());
    }

    /** Every task succeeded. */
    @Override
    public boolean isSuccessful() throws StudioOdpsException {
        Map<String, TaskStatusEx> statuses = getTaskStatus();
        // With no saved task statuses the result is false. A task whose Status is missing reads
        // null and fails the comparison.
        return !statuses.isEmpty() && statuses.values().stream().allMatch(s -> "Success".equalsIgnoreCase(s.getStatus()));
    }

    @Override
    public void stop() throws StudioOdpsException {
        throw new StudioOdpsException("A saved instance can't be stopped.");
    }

    @Override
    public String getId() {
        // Identity values come from the logview URL's query: i for the id, p for the project, and
        // h for the endpoint in getEndPoint.
        return getQueryParam(model.getLogviewUrl(), "i");
    }

    @Override
    public String getProject() {
        return getQueryParam(model.getLogviewUrl(), "p");
    }

    @Override
    public int getPriority() throws StudioOdpsException {
        String priority = child(xml(model.getSource()), "Priority");
        // A missing or empty Priority gives -1. Otherwise the text is parsed, and non-numeric text
        // throws.
        return StringUtil.isBlank(priority) ? -1 : number(priority);
    }

    @Override
    public String getJobName() throws StudioOdpsException {
        return child(xml(model.getSource()), "Name");
    }

    @Override
    public String getOwner() {
        return model.getOwner();
    }

    @Override
    public Date getStartTime() {
        return date(model.getStartTime());
    }

    @Override
    public Date getEndTime() {
        return date(model.getEndTime());
    }

    @Override
    public String getStatus() {
        return child(xml(model.getStatus()), "Status");
    }

    /** The tasks of the saved job: each child of its Tasks element, by its name and query. */
    @Override
    public List<TaskEx> getTasks() throws StudioOdpsException {
        List<TaskEx> tasks = new ArrayList<>();
        Element source = xml(model.getSource());
        // Each Tasks element found anywhere in the source contributes its direct element children.
        // Text and whitespace nodes between them are skipped by the instanceof check.
        for (Element tasksElement : elements(source, "Tasks")) {
            NodeList nodes = tasksElement.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i) instanceof Element) {
                    Element task = (Element) nodes.item(i);
                    Map<String, String> properties = new LinkedHashMap<>();
                    for (Element property : elements(task, "Property")) {
                        // Properties are collected once, in document order. A repeated name keeps
                        // the last value, and a Property with no Name is stored under a null key.
                        properties.put(child(property, "Name"), child(property, "Value"));
                    }
                    // Name, comment and query are looked up on every call against the retained
                    // element, while properties are the map built above.
                    tasks.add(new TaskEx() {
                        public String getName() {
                            return child(task, "Name");
                        }

                        public String getComment() {
                            return child(task, "Comment");
                        }

                        public String getCommandText() {
                            return child(task, "Query");
                        }

                        public Map<String, String> getProperties() {
                            return properties;
                        }
                    });
                }
            }
        }
        return tasks;
    }

    @Override
    public String getTaskName() throws StudioOdpsException {
        Set<String> names = getTaskNames();
        // The first name in the task status answer's document order, or null when there is none.
        return names.isEmpty() ? null : names.iterator().next();
    }

    @Override
    public String getTaskQuotaJson(String taskName) throws StudioOdpsException {
        return "";
    }

    @Override
    public Map<String, String> getTaskResults() throws StudioOdpsException {
        Map<String, String> results = new LinkedHashMap<>();
        // Flattens the formatted results to their text, keeping task order.
        getTaskResultsWithFormat().forEach((name, result) -> results.put(name, result.getString()));
        return results;
    }

    @Override
    public Map<String, ResultEx> getTaskResultsWithFormat() throws StudioOdpsException {
        Map<String, ResultEx> results = new LinkedHashMap<>();
        for (Element task : elements(xml(model.getResult()), "Task")) {
            // Only the first Result below each task is used. A task without one reads as "" with
            // format "text".
            Element result = elements(task, "Result").stream().findFirst().orElse(null);
            // Keyed by the task's Name. A later task with the same name replaces the earlier one.
            results.put(child(task, "Name"), new ResultEx() {
                public String getString() {
                    return result == null ? "" : result.getTextContent();
                }

                public String getFormat() {
                    // getAttribute returns "" when Format is absent, so a Result without that
                    // attribute gives "", not "text".
                    return result == null ? "text" : result.getAttribute("Format");
                }
            });
        }
        return results;
    }

    @Override
    public Map<String, TaskStatusEx> getTaskStatus() throws StudioOdpsException {
        Map<String, TaskStatusEx> statuses = new LinkedHashMap<>();
        for (Element task : elements(xml(model.getTasksSatus()), "Task")) {
            // One entry per Task element of the saved task status answer, keyed by its Name.
            // Status and Type are read on each call.
            statuses.put(child(task, "Name"), new TaskStatusEx() {
                public String getStatus() {
                    return child(task, "Status");
                }

                public String getType() {
                    return task.getAttribute("Type");
                }
            });
        }
        return statuses;
    }

    @Override
    public Set<String> getTaskNames() throws StudioOdpsException {
        // A new set in the status answer's order, built on each call.
        return new LinkedHashSet<>(getTaskStatus().keySet());
    }

    @Override
    public String getTaskDetailJson2(String taskName) throws StudioOdpsException {
        // The same saved detail is returned whatever task name is given. A missing detail gives
        // "".
        return model.getDetail() == null ? "" : model.getDetail();
    }

    @Override
    public byte[] getTaskDetailJson2ForBytes(String taskName) throws StudioOdpsException {
        return getTaskDetailJson2(taskName).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getTaskSummary(String taskName) throws StudioOdpsException {
        return "";
    }

    /** The stages of the saved progress answer, whatever task is asked for. */
    @Override
    public List<StageProgressEx> getTaskProgress(String taskName) throws StudioOdpsException {
        List<StageProgressEx> stages = new ArrayList<>();
        // Each Stage anywhere in the saved progress answer becomes one entry. Counts are parsed on
        // every getter call, and missing counts read 0.
        for (Element stage : elements(xml(model.getProgress()), "Stage")) {
            stages.add(new StageProgressEx() {
                public String getStatusName() {
                    return child(stage, "Status");
                }

                public int getRunningWorkers() {
                    return number(child(stage, "RunningWorkers"));
                }

                public int getTerminatedWorkers() {
                    return number(child(stage, "TerminatedWorkers"));
                }

                public int getTotalWorkers() {
                    return number(child(stage, "TotalWorkers"));
                }

                public long getOutputRecords() {
                    return records(child(stage, "OutputRecords"));
                }

                public long getInputRecords() {
                    return records(child(stage, "InputRecords"));
                }

                public String getName() {
                    // Taken from the ID attribute, which reads "" when absent.
                    return stage.getAttribute("ID");
                }
            });
        }
        return stages;
    }

    /** The saved queue answer, read as JSON; an answer in another form has no properties. */
    @Override
    public QueueingInfoEx getQueueingInfo() throws StudioOdpsException {
        JSONObject queue;
        try {
            // Blank text gives null. Text that is not a JSON object makes parseObject throw, and
            // the catch turns that into null.
            queue = StringUtil.isBlank(model.getQueueInfo()) ? null : JSON.parseObject(model.getQueueInfo());
        } catch (RuntimeException e) {
            queue = null;
        }
        // queue is assigned in two places and so is not effectively final. This copy is what the
        // anonymous class can capture.
        JSONObject info = queue;
        return new QueueingInfoEx() {
            public String getStatus() {
                return info == null ? null : info.getString("status");
            }

            public <T> T getProperty(String key, Class<T> valueType) {
                // Converts the value with fastjson to the requested type. A missing key or missing
                // answer gives null.
                return info == null ? null : info.getObject(key, valueType);
            }
        };
    }

    @Override
    public String setTaskInfo(String taskName, String key, String value) throws StudioOdpsException {
        // Nothing is stored, and null is returned for any task or key, as in getTaskInfo.
        return null;
    }

    @Override
    public String getTaskInfo(String taskName, String key) throws StudioOdpsException {
        return null;
    }

    @Override
    public String genLogViewUrl() throws StudioOdpsException {
        return model.getLogviewUrl();
    }

    @Override
    public int cancelInstance() {
        return 0;
    }

    @Override
    public String getVirtualFileName() {
        // Only the last element of the inherited file path, used as the name shown for the
        // instance.
        return Paths.get(filePath).getFileName().toString();
    }

    @Override
    public String getSourceXml() throws StudioOdpsException {
        return model.getSource();
    }

    @Override
    public String getEndPoint() {
        // The h parameter of the saved logview URL, as read by getQueryParam.
        return getQueryParam(model.getLogviewUrl(), "h");
    }
}
