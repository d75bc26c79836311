/*
 * Part of the REST service stand-in (see RestService): job instances. Each submitted job runs its
 * tasks in order on a worker thread; SQL tasks run as SQLTasks of the SDK stand-in over the shared
 * warehouse's tables and their result is the query's rows as CSV text, MapReduce tasks run on its
 * local MapReduce host (see MapReduceTasks), other tasks are recorded and succeed. A terminated
 * instance cancels the tasks it has not finished. Saved jobs (the jobs route) are kept in memory
 * and started by name.
 */
package restservice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.task.SQLTask;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class Instances {

  static class TaskRun {
    String name;
    String type;
    String query;
    Element xml;
    volatile String status = "Waiting";
    volatile String result = "";
    volatile Date start;
    volatile Date end;
  }

  static class Instance {
    String name;
    String project;
    String jobXml;
    final List<TaskRun> tasks = new ArrayList<>();
    volatile String status = "Running";
    Date start = new Date();
    volatile Date end;
  }

  static class SavedJob {
    volatile String xml;
    final Date created = new Date();
    volatile Date modified = created;
  }

  private final Odps odps = new Odps(null);
  private final Map<String, SavedJob> jobs = new ConcurrentHashMap<>();
  private final Map<String, Instance> instances = new ConcurrentHashMap<>();
  private final AtomicLong counter = new AtomicLong();
  private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "rest-service-task");
    t.setDaemon(true);
    return t;
  });

  void shutdown() {
    workers.shutdownNow();
  }

  RestService.Response handle(String method, String project, String name,
                              Map<String, String> query, byte[] body, String endpoint)
      throws Exception {
    if (name == null) {
      if (method.equals("POST")) {
        Element request = Xml.parse(body);
        Element job = Xml.child(request, "Job");
        Element source = Xml.child(request, "Source");
        if (job == null && source != null) {
          SavedJob saved = jobs.get(project + "/" + source.getAttribute("JobName"));
          if (saved == null) {
            return RestService.Response.error(404, "NoSuchObject",
                                              "No such job: " + source.getAttribute("JobName"));
          }
          job = Xml.parse(saved.xml.getBytes(StandardCharsets.UTF_8));
        }
        Instance instance = create(project, job);
        return RestService.Response.empty(201).header(
            "Location", endpoint + "/projects/" + project + "/instances/" + instance.name);
      }
      if (method.equals("GET")) {
        return list(project, query);
      }
      return RestService.Response.error(405, "MethodNotAllowed", method);
    }
    Instance instance = instances.get(name);
    if (instance == null || !instance.project.equals(project)) {
      return RestService.Response.error(404, "NoSuchObject", "No such instance: " + name);
    }
    switch (method) {
      case "GET":
        return get(instance, query);
      case "PUT":
        return changeStatus(instance, Xml.text(Xml.parse(body), "Status"));
      case "DELETE":
        instances.remove(name);
        return RestService.Response.empty(204);
      default:
        return RestService.Response.error(405, "MethodNotAllowed", method);
    }
  }

  /** Jobs saved under projects/&lt;project&gt;/jobs[/&lt;name&gt;]: created, read, overwritten, deleted. */
  RestService.Response jobs(String method, String project, String name, byte[] body)
      throws Exception {
    if (name == null && method.equals("POST")) {
      SavedJob job = new SavedJob();
      job.xml = new String(body, StandardCharsets.UTF_8);
      if (jobs.putIfAbsent(project + "/" + Xml.text(Xml.parse(body), "Name"), job) != null) {
        return RestService.Response.error(409, "ObjectAlreadyExists", "Job exists.");
      }
      return RestService.Response.empty(201);
    }
    SavedJob job = name == null ? null : jobs.get(project + "/" + name);
    if (job == null) {
      return RestService.Response.error(404, "NoSuchObject", "No such job: " + name);
    }
    switch (method) {
      case "GET":
        return RestService.Response.xml(200, job.xml)
            .header("x-odps-creation-time", RestService.httpDate(job.created))
            .header("Last-Modified", RestService.httpDate(job.modified));
      case "PUT":
        job.xml = new String(body, StandardCharsets.UTF_8);
        job.modified = new Date();
        return RestService.Response.empty(200);
      case "DELETE":
        jobs.remove(project + "/" + name);
        return RestService.Response.empty(204);
      default:
        return RestService.Response.error(405, "MethodNotAllowed", method);
    }
  }

  private Instance create(String project, Element job) throws Exception {
    Instance instance = new Instance();
    instance.name = String.format("%tY%<tm%<td%<tH%<tM%<tS%05d", new Date(),
                                  counter.incrementAndGet());
    instance.project = project;
    instance.jobXml = Xml.toString(job);
    Element tasks = Xml.child(job, "Tasks");
    for (Node n = tasks == null ? null : tasks.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        TaskRun task = new TaskRun();
        task.type = ((Element) n).getTagName();
        task.name = Xml.text((Element) n, "Name");
        task.query = Xml.text((Element) n, "Query");
        task.xml = (Element) n;
        instance.tasks.add(task);
      }
    }
    instances.put(instance.name, instance);
    workers.submit(() -> run(instance));
    return instance;
  }

  private void run(Instance instance) {
    boolean failed = false;
    for (TaskRun task : instance.tasks) {
      synchronized (instance) {
        if (failed || instance.status.equals("Terminated")) {
          task.status = "Cancelled";
          continue;
        }
        task.start = new Date();
        task.status = "Running";
      }
      if ("SQL".equals(task.type)) {
        try {
          task.result = runSql(instance, task.query);
          finish(instance, task, "Success");
        } catch (OdpsException e) {
          task.result = "FAILED: " + e.getMessage();
          finish(instance, task, "Failed");
          failed = true;
        }
      } else if ("MapReduce".equals(task.type)) {
        try {
          task.result = MapReduceTasks.run(task.xml);
          finish(instance, task, "Success");
        } catch (Exception e) {
          task.result = "FAILED: " + e.getMessage();
          finish(instance, task, "Failed");
          failed = true;
        }
      } else {
        // Other task types do no work and get an empty result, where the service would run them.
        finish(instance, task, "Success");
      }
    }
    instance.end = new Date();
    instance.status = "Terminated";
  }

  /** A task that ends after its instance was terminated stays cancelled. */
  private static void finish(Instance instance, TaskRun task, String status) {
    synchronized (instance) {
      if (!instance.status.equals("Terminated")) {
        task.status = status;
        task.end = new Date();
      }
    }
  }

  private String runSql(Instance instance, String sql) throws OdpsException {
    com.aliyun.odps.Instance run = SQLTask.run(odps, instance.project, sql, "sql", null, null);
    run.waitForSuccess();
    return run.getTaskResults().get("sql");
  }

  private RestService.Response changeStatus(Instance instance, String status) {
    if ("Terminated".equals(status) && instance.status.equals("Running")) {
      synchronized (instance) {
        instance.status = "Terminated";
        for (TaskRun task : instance.tasks) {
          if (task.end == null) {
            task.status = "Cancelled";
            task.end = new Date();
          }
        }
      }
      return RestService.Response.empty(200);
    }
    return RestService.Response.error(409, "InvalidStatusSetting",
                                      "Instance is " + instance.status + ", can not set " + status);
  }

  private RestService.Response get(Instance instance, Map<String, String> query) {
    StringBuilder xml = new StringBuilder();
    if (query.containsKey("taskstatus")) {
      xml.append("<Instance><Status>").append(instance.status).append("</Status><Tasks>");
      for (TaskRun task : instance.tasks) {
        xml.append("<Task Type=\"").append(task.type).append("\"><Name>")
            .append(Xml.escape(task.name)).append("</Name>");
        if (task.start != null) {
          xml.append("<StartTime>").append(RestService.httpDate(task.start)).append("</StartTime>");
        }
        if (task.end != null) {
          xml.append("<EndTime>").append(RestService.httpDate(task.end)).append("</EndTime>");
        }
        xml.append("<Status>").append(task.status).append("</Status></Task>");
      }
      xml.append("</Tasks></Instance>");
    } else if (query.containsKey("result")) {
      xml.append("<Instance><Tasks>");
      for (TaskRun task : instance.tasks) {
        xml.append("<Task Type=\"").append(task.type).append("\"><Name>")
            .append(Xml.escape(task.name)).append("</Name><Result Format=\"text\">")
            .append(Xml.cdata(task.result)).append("</Result></Task>");
      }
      xml.append("</Tasks></Instance>");
    } else if (query.containsKey("progress")) {
      TaskRun task = find(instance, query.get("taskname"));
      if (task == null) {
        return RestService.Response.error(404, "NoSuchObject", "No such task.");
      }
      boolean running = task.status.equals("Running");
      boolean done = task.end != null;
      // Each task is shown as a single system instance, terminated once it has ended and running
      // while it runs, instead of the service's real progress counts.
      xml.append("<Progress><SysJob Name=\"").append(instance.name).append('_')
          .append(Xml.escape(task.name)).append("\"><SysTask Name=\"").append(task.type)
          .append("\"><TerminatedSysInstances>").append(done ? 1 : 0)
          .append("</TerminatedSysInstances><RunningSysInstances>").append(running ? 1 : 0)
          .append("</RunningSysInstances><TotalSysInstances>1</TotalSysInstances>")
          .append("</SysTask></SysJob></Progress>");
    } else if (query.containsKey("summary")) {
      // Every task name gets this fixed empty JSON object, even a name not in the instance, where
      // the service returns the named task's summary.
      return new RestService.Response(200, "{}", "application/json");
    } else if (query.containsKey("log")) {
      // A task's log: its output on stdout, a failed task's message on stderr.
      TaskRun task = find(instance, query.get("id"));
      if (task == null) {
        return RestService.Response.error(404, "NoSuchObject", "No such task.");
      }
      boolean stderr = "stderr".equals(query.get("logtype"));
      return new RestService.Response(200, stderr == task.status.equals("Failed") ? task.result : "",
                                      "text/plain");
    } else if (query.containsKey("source")) {
      xml.append(instance.jobXml);
    } else {
      xml.append("<Instance><Status>").append(instance.status).append("</Status></Instance>");
    }
    RestService.Response response = RestService.Response.xml(200, xml.toString())
        .header("x-odps-start-time", RestService.httpDate(instance.start));
    if (instance.end != null) {
      response.header("x-odps-end-time", RestService.httpDate(instance.end));
    }
    return response;
  }

  private static TaskRun find(Instance instance, String taskName) {
    for (TaskRun task : instance.tasks) {
      if (task.name != null && task.name.equals(taskName)) {
        return task;
      }
    }
    return null;
  }

  private RestService.Response list(String project, Map<String, String> query) {
    long from = 0;
    long to = Long.MAX_VALUE;
    String range = query.get("datarange");
    if (range != null && range.contains(":")) {
      from = Long.parseLong(range.substring(0, range.indexOf(':'))) * 1000;
      to = Long.parseLong(range.substring(range.indexOf(':') + 1)) * 1000 + 999;
    }
    StringBuilder xml = new StringBuilder("<Instances>");
    for (Instance instance : instances.values()) {
      long start = instance.start.getTime();
      if (instance.project.equals(project) && start >= from && start <= to) {
        xml.append("<Instance><Name>").append(instance.name).append("</Name><StartTime>")
            .append(RestService.httpDate(instance.start)).append("</StartTime><Status>")
            .append(instance.status).append("</Status></Instance>");
      }
    }
    // The marker is always empty, so a client sees one page holding every instance of the project
    // in the range; the service pages long listings, and query parameters other than datarange are
    // ignored here.
    return RestService.Response.xml(200, xml.append("<Marker></Marker></Instances>").toString());
  }
}
