/*
 * Represents a named job inside a project, backed by a JobModel that holds the name, comment,
 * priority, task list and DAG. load replaces that model with the server's copy, and save marshals
 * it and POSTs it (create) or PUTs it (overwrite). start and the static run methods POST to the
 * project's "instances" resource and return the resulting JobInstance. Before posting, run tags
 * every task with one shared random guid property. If that POST fails with a retryable error, the
 * guid is used to find among recent instances the one the server may already have created, and the
 * request is sent again only if none matches.
 */
package com.aliyun.openservices.odps.jobs;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.HttpMethod;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.ProjectEntity;
import com.aliyun.openservices.odps.SaveOption;
import com.aliyun.openservices.odps.authorization.AccessControllable;
import com.aliyun.openservices.odps.common.comm.ResponseMessage;
import com.aliyun.openservices.odps.common.parser.ResultParseException;
import com.aliyun.openservices.odps.common.utils.CodingUtils;
import com.aliyun.openservices.odps.common.utils.PathBuilder;
import com.aliyun.openservices.odps.helper.internal.AbsRetryStrategy;
import com.aliyun.openservices.odps.internal.ODPSUtils;
import com.aliyun.openservices.odps.internal.ObjectMarshaller;
import com.aliyun.openservices.odps.jobs.internal.CreateAnonymousJobInstanceRequest;
import com.aliyun.openservices.odps.jobs.internal.JobInstanceResultModel;
import com.aliyun.openservices.odps.jobs.internal.JobModel;
import com.aliyun.openservices.odps.jobs.internal.JobResultParsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 一个任务包含一组{@link Task}和一个定义了Task之间关系的{@link Dag}。
 *
 * @see Task
 * @see Dag
 *
 */
public class Job extends ProjectEntity implements AccessControllable {

  /**
   * Every getter and setter reads or writes this model directly, and load swaps it out whole, so
   * local edits made before load are lost.
   */
  private JobModel model;

  /**
   * 创建<code>Job</code>实例。
   *
   * @param project
   *     <code>Job</code>所属的<code>Project</code>。
   * @param name
   *     <code>Job</code>名称。
   */
  public Job(Project project, String name) {
    super(project);

    // Only null is rejected, so an empty name is accepted.
    CodingUtils.assertParameterNotNull(name, "name");

    this.model = new JobModel();
    this.model.name = name;
  }

  /**
   * Wraps the given model without copying it, and the assert runs only when assertions are
   * enabled.
   */
  Job(Project project, JobModel jobModel) {
    super(project);
    assert jobModel != null;

    this.model = jobModel;
  }

  /**
   * 获取<code>Job</code>名称。
   *
   * @return <code>Job</code>名称。
   */
  public String getName() {
    return this.model.name;
  }

  /**
   * 获取对<code>Job</code>的描述。
   *
   * @return 该<code>Job</code>的描述。
   */
  public String getComment() {
    return this.model.comment;
  }

  /**
   * 设置对<code>Job</code>的描述。
   *
   * @param comment
   *     Job描述。
   */
  public void setComment(String comment) {
    this.model.comment = comment;
  }

  public int getPriority() {
    return this.model.priority;
  }

  /**
   * No range check here, unlike run, which rejects priorities below zero.
   */
  public void setPriority(int priority) {
    this.model.priority = priority;
  }

  //
  // Tasks
  //
  public List<Task> getTasks() {
    // Returns the model's own list object, so changes made through it are what save later sends.
    return this.model.taskListing;
  }

  public void setTasks(List<Task> tasks) {
    this.model.taskListing = tasks;
  }

  //
  // Dag info
  //
  public Dag getDag() {
    return this.model.dag;
  }

  public void setDag(Dag dag) {
    this.model.dag = dag;
  }

  /**
   * 从ODPS服务端获取<code>Job</code>的属性。
   *
   * @throws ODPSException
   *     服务端异常。
   * @throws ClientException
   *     客户端异常。
   */
  public void load() throws ODPSException, ClientException {
    // Sends a GET to this job's URI and parses the response into a new JobModel, which replaces
    // the current one.
    JobModel jobModel = (JobModel) getProject().getConnection()
        .request(getUriPath(), HttpMethod.GET, null, null, null, 0L,
                 JobResultParsers.getJobParser());
    this.model = jobModel;
  }

  /**
   * 将本类的属性持久化到ODPS服务器端。
   *
   * @throws ODPSException
   *     服务端异常。
   * @throws ClientException
   *     客户端异常。
   */
  public void save(SaveOption option) throws ODPSException, ClientException {
    CodingUtils.assertParameterNotNull(option, "option");

    // These fields are nulled on this object itself before marshalling, and they stay null
    // afterwards until load is called again.
    this.model.owner = null;
    this.model.creationTime = null;
    this.model.lastModified = null;

    // Any option other than CREATE_NEW or OVERWRITE falls through to default and sends no request.
    switch (option) {
      case CREATE_NEW:
        create(this);
        break;
      case OVERWRITE:
        update(this);
        break;
      default:
        break;
    }
  }

  /**
   * POSTs the marshalled model to the project's "jobs" collection and then closes the response
   * unread, so only an exception from request reports a failure.
   */
  private static void create(Job job) throws ODPSException, ClientException {
    assert job != null && job.model != null;

    Project project = job.getProject();
    JobModel jobModel = job.model;
    ObjectMarshaller.MarshalledResult result = ODPSUtils.getMarshalledResult(jobModel);

    String resource = new PathBuilder().append(project.getUriPath(), "jobs")
        .toString();
    ResponseMessage response = project.getConnection().request(
        resource, HttpMethod.POST, null, null, result.getInput(), result.getLength());

    ODPSUtils.closeResponseSilently(response);
  }

  /**
   * PUTs the marshalled model to this job's own URI from getUriPath, and the response is closed
   * unread.
   */
  private static void update(Job job) throws ODPSException, ClientException {
    assert job != null && job.model != null;

    Project project = job.getProject();
    JobModel jobModel = job.model;
    ObjectMarshaller.MarshalledResult result = ODPSUtils.getMarshalledResult(jobModel);

    ResponseMessage response = project.getConnection().request(
        job.getUriPath(), HttpMethod.PUT, null, null, result.getInput(), result.getLength());

    ODPSUtils.closeResponseSilently(response);
  }

  /**
   * 删除一个Job。
   *
   * @param project
   *     Job所属的Project。
   * @param jobName
   *     要删除的Job名称。
   * @throws ODPSException
   *     服务端异常。
   * @throws ClientException
   *     客户端异常。
   */
  public static void delete(Project project, String jobName) throws ODPSException,
                                                              ClientException {
    CodingUtils.assertParameterNotNull(project, "project");
    CodingUtils.assertParameterNotNull(jobName, "jobName");

    // The path is the project path followed by "jobs" and the job name, which matches getUriPath
    // for a Job with that name.
    String resource = new PathBuilder().append(project.getUriPath(), "jobs", jobName).toString();
    ResponseMessage response = project.getConnection().request(resource, HttpMethod.DELETE, null, null, null, 0L);
    ODPSUtils.closeResponseSilently(response);
  }

  /**
   * 执行该Job。
   *
   * @return 对应的{@link JobInstance}对象。
   * @throws ODPSException
   *     服务端异常。
   * @throws ClientException
   *     客户端异常。
   */
  public JobInstance start() throws ODPSException, ClientException {
    StringBuilder requestXmlBuilder = new StringBuilder();
    // The body names this saved job as the instance source. For example, a job named daily gives
    // <Instance><Source JobName="daily" /></Instance>.
    requestXmlBuilder.append("<Instance><Source JobName=\"")
        .append(this.model.name).append("\" /></Instance>");

    byte[] requestXmlBuffer = null;
    try {
      // UTF-8 is a charset every Java platform must support, so this catch is not expected to run.
      requestXmlBuffer = requestXmlBuilder.toString().getBytes("utf-8");
    } catch (UnsupportedEncodingException e) {
      throw new ClientException(e);
    }
    ByteArrayInputStream content = new ByteArrayInputStream(requestXmlBuffer);

    String resource =
        new PathBuilder().append(getProject().getUriPath(), "instances").toString();
    // Uses the overload without a guid, so start has no lookup fallback and a failed POST
    // propagates directly.
    return createJobInstance(getProject(), resource, content, requestXmlBuffer.length);
  }

  /**
   * 创建并执行一个匿名的{@code Job}。
   *
   * @param project
   *     执行该{@code Job}的{@code Project}。
   * @param task
   *     该{@code Job}包含的单个{@link Task}。
   * @return 执行{@code Job}后创建的{@code Instance}。
   * @throws ODPSException
   *     服务端异常。
   * @throws ClientException
   *     客户端异常。
   */
  public static JobInstance run(Project project, Task task) throws ODPSException, ClientException {
    // Uses 9 as the default priority.
    return run(project, task, 9);
  }

  public static JobInstance run(Project project, Task task, int priority)
      throws ODPSException, ClientException {
    CodingUtils.assertParameterNotNull(task, "task");

    List<Task> tasks = new ArrayList<Task>();
    tasks.add(task);
    return run(project, tasks, priority);
  }

  /**
   * 创建并执行一个匿名的{@link Job}。
   *
   * @param project
   *     执行该Job的{@link Project}。
   * @param tasks
   *     该Job包含的{@link Task}列表。
   * @return 执行{@code Job}后创建的{@code Instance}。
   * @throws ODPSException
   *     服务端异常。
   * @throws ClientException
   *     客户端异常。
   */
  public static JobInstance run(Project project, List<Task> tasks, int priority) throws
                                                                                ODPSException,
                                                                                ClientException {
    CodingUtils.assertParameterNotNull(project, "project");
    CodingUtils.assertParameterNotNull(tasks, "tasks");

    // Zero is allowed, and there is no upper bound.
    if (priority < 0) {
      throw new IllegalArgumentException("优先级取值必须大于等于零。");
    }

    // One guid per run call is added to the config of every task as property "guid", which changes
    // the caller's Task objects themselves. getInstanceByGuid later matches on this value.
    final String guid = UUID.randomUUID().toString();
    for (Task task : tasks) {
      task.getConfig().addProperty(new Property("guid", guid));
    }

    CreateAnonymousJobInstanceRequest model = new CreateAnonymousJobInstanceRequest();
    model.job = new JobModel();
    // The tasks go into a fresh JobModel whose name is never set.
    model.job.taskListing.addAll(tasks);
    model.job.priority = priority;

    ObjectMarshaller.MarshalledResult xml = ODPSUtils.getMarshalledResult(model);

    String resource = new PathBuilder().append(project.getUriPath(), "instances").toString();

    return createJobInstance(project, resource, xml.getInput(), xml.getLength(), guid);
  }

  /**
   * Reads the body into memory first because an InputStream can be read only once, and each
   * attempt needs its own ByteArrayInputStream over the same bytes. An ODPSException whose message
   * lacks every isRetry code is rethrown unchanged. Any other failure, including a
   * ClientException, triggers the guid lookup, and if that lookup throws, its error is wrapped in
   * a ClientException.
   */
  private static JobInstance createJobInstance(Project project, String resource, InputStream
          content, long length, String guid) throws ClientException, ODPSException {
    JobInstance instance = null;
    byte[] body = readFully(content);

    try {
      instance = createJobInstance(project, resource, new ByteArrayInputStream(body), length);
    } catch (Exception e) {
      // For example, a message containing "ODPS-0430055" leads to the lookup, while a message with
      // any other code is thrown to the caller.
      if (e instanceof ODPSException && !isRetry((ODPSException) e)) {
        throw (ODPSException) e;
      }
      try {
        instance = getInstanceByGuid(project, resource, new ByteArrayInputStream(body), length, guid);
      } catch (Exception e1) {
        throw new ClientException("无法获取ID，请稍后重试。[" + e1.getMessage() + "]", e1);
      }
    }
    return instance;
  }

  /**
   * Reads the stream to its end, and an IOException becomes a ClientException.
   */
  private static byte[] readFully(InputStream in) throws ClientException {
    try {
      return in.readAllBytes();
    } catch (IOException e) {
      throw new ClientException(e);
    }
  }

  /**
   * Does a plain substring search of the exception message for each of the three codes, so a code
   * found anywhere in the text counts.
   */
  private static boolean isRetry(ODPSException e) {
    String[] errorCodes = {"ODPS-0430055","ODPS_0410077","ODPS_0410065"};
    String errorMsg = e.getMessage();
    for(String ec: errorCodes){
      if(errorMsg.indexOf(ec) >= 0){
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the server's clock from a Date response header, then lists every instance created in a
   * short window around that time. It walks the list backward, loading each instance's job and
   * checking its task properties for the guid. The first match is returned, and if nothing matches
   * the request is POSTed again.
   */
  private static JobInstance getInstanceByGuid(final Project project, String resource, InputStream
          content, long length, final String guid) throws Exception
  {
    AbsRetryStrategy getResposeRetry = new AbsRetryStrategy(3, 1) {
      @Override
      protected Object doRetry() throws ODPSException, ClientException {
        // Only the response's Date header is used afterwards.
        return project.getConnection().request(project.getUriPath(), HttpMethod.GET,
                null, null, null, 0L);
      }
    };
    ResponseMessage responseMessage = (ResponseMessage)getResposeRetry.runWithRetry();

    String pattern="EEE,dd MMM yyyy HH:mm:ss z";
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
    Date sDate = format.parse(responseMessage.getHeaders().get("Date"));
    // Uses the server time so that local clock skew does not shift the window. For example, a Date
    // header of 12:00:00 gives a search from 11:55:00 (minus 300000 ms) to 12:00:10 (plus 10000
    // ms).
    final Date fromDate = new Date(sDate.getTime() - 300000L);
    final Date toDate = new Date(sDate.getTime() + 10000L);

    final int requestSize = 1000;
    AbsRetryStrategy listRetry = new AbsRetryStrategy(5, 1) {
      @Override
      protected Object doRetry() throws ODPSException, ClientException {
        // The first page is requested without a marker, and each later page passes the previous
        // page's marker until the marker is null or empty. Because the paging loop runs inside
        // doRetry, a retry starts again from the first page.
        JobInstanceListing insListing = project.listJobInstances(null, null, Integer.valueOf(requestSize), null,
                fromDate, toDate, true);
        String marker = insListing.getMarker();
        List<JobInstanceInfo> instanceList = insListing.instances;
        while (marker != null && !marker.equals("")) {
          JobInstanceListing nextInsListing = project.listJobInstances(null, marker, Integer.valueOf(requestSize), null,
                  fromDate, toDate, true);
          marker = nextInsListing.getMarker();
          instanceList.addAll(nextInsListing.instances);
        }
        return instanceList;
      }
    };
    List<JobInstanceInfo> instanceList = (List<JobInstanceInfo>)listRetry.runWithRetry();
    // Each candidate costs one getJob call. Only property values are compared, so any property on
    // any task whose value equals the guid counts as a match.
    for(int i = instanceList.size() - 1; i >= 0; i--){
      JobInstanceInfo info = instanceList.get(i);
      final JobInstance instance = new JobInstance(project, info.getName());
      AbsRetryStrategy getJobRetry = new AbsRetryStrategy(5, 1) {
        @Override
        protected Object doRetry() throws ODPSException, ClientException {
          return instance.getJob();
        }
      };
      Job job = (Job)getJobRetry.runWithRetry();
      List<Task> tasks = job.getTasks();
      for(Task task: tasks){
        for(Property property: task.getConfig().getProperties()){
          String value = property.getValue();
          if(value.equals(guid)){
            return instance;
          }
        }
      }
    }
    // No instance carries the guid, so the saved body is POSTed once more. This content stream was
    // created from the buffered bytes and has not been read yet, and a failure here reaches the
    // caller wrapped in a ClientException.
    return createJobInstance(project, resource, content, length);
  }

  private static JobInstance createJobInstance(Project project, String resource, InputStream
          content, long length) throws ClientException, ODPSException
  {
    // The POST response decides the outcome: its Location header gives the instance name, and its
    // status code decides whether task results are read from the body.
    ResponseMessage response = project.getConnection().request(resource, HttpMethod.POST, null, null, content, length);

    String location = response.getHeaders().get("Location");
    if (location == null || "".equals(location.trim())) {
      throw new ClientException("返回结果无效，找不到\"Location\"请求头。");
    }

    // Takes the text after the last slash. For example, a Location ending in "/instances/abc123"
    // gives the name "abc123".
    String instanceName = location.substring(location.lastIndexOf("/") + 1);
    JobInstance instance = null;
    // A 200 response carries task results in its body, which are parsed into a map from task name
    // to result.
    if (response.getStatusCode() == 200) {
      JobInstanceResultModel result = null;
      try {
        result = (JobInstanceResultModel) JobResultParsers.getInstanceResultParser().getObject
                (response);
      } catch (ResultParseException e) {
        throw new ClientException("无法解析返回结果。");
      }
      Map<String, String> taskResults = new LinkedHashMap<String, String>();
      for (JobInstanceResultModel.TaskResult r : result.taskResults) {
        // The map keeps the server's order, and if two results share a task name, the later one
        // overwrites the earlier.
        taskResults.put(r.name, r.result.getString());
      }
      instance = new JobInstance(project, instanceName, taskResults);
    } else {
      // The assert checks for 201 only when assertions are enabled, and otherwise any non-200
      // status still yields an instance without results.
      assert response.getStatusCode() == 201;
      instance = new JobInstance(project, instanceName);
    }
    ODPSUtils.closeResponseSilently(response);
    return instance;
  }

  @Override
  public String getUriPath() {
    PathBuilder builder = new PathBuilder();

    // The path is the project path followed by "jobs" and the model's current name, and load and
    // update both send their requests here.
    builder.append(getProject().getUriPath(), "jobs", this.model.name);

    return builder.toString();
  }

}
