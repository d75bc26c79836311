/*
 * JAXB model of a job, holding its name, comment, owner, timestamps, priority, task list and an
 * optional DAG. Each Task subclass is written inside Tasks under its own element name, and on
 * reading, the element name selects the class. getJobParser in JobResultParsers parses this model
 * from the response body. It then overwrites creationTime, lastModified and owner with values
 * taken from response headers.
 */
package com.aliyun.openservices.odps.jobs.internal;

import com.aliyun.openservices.odps.common.parser.JaxbDateSerializer;
import com.aliyun.openservices.odps.jobs.AdminTask;
import com.aliyun.openservices.odps.jobs.BackupTask;
import com.aliyun.openservices.odps.jobs.CTRTask;
import com.aliyun.openservices.odps.jobs.CopyTask;
import com.aliyun.openservices.odps.jobs.DTTask;
import com.aliyun.openservices.odps.jobs.Dag;
import com.aliyun.openservices.odps.jobs.GraphTask;
import com.aliyun.openservices.odps.jobs.JoinTask;
import com.aliyun.openservices.odps.jobs.LineageTask;
import com.aliyun.openservices.odps.jobs.MapReduceTask;
import com.aliyun.openservices.odps.jobs.MergeTask;
import com.aliyun.openservices.odps.jobs.PLTask;
import com.aliyun.openservices.odps.jobs.SqlCostTask;
import com.aliyun.openservices.odps.jobs.SqlPlanTask;
import com.aliyun.openservices.odps.jobs.SqlTask;
import com.aliyun.openservices.odps.jobs.SubJobTask;
import com.aliyun.openservices.odps.jobs.Task;
import com.aliyun.openservices.odps.jobs.xlib.internal.MatrixTask;
import com.aliyun.openservices.odps.jobs.xlib.internal.StatTask;
import com.aliyun.openservices.odps.jobs.xlib.internal.XLibTask;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "Job")
public class JobModel {

  @XmlElement(name = "Name")
  public String name;

  @XmlElement(name = "Comment")
  public String comment;

  @XmlElement(name = "Owner")
  public String owner;

  /**
   * Dates go through JaxbDateSerializer in both directions. After a job is parsed they are
   * replaced with the x-odps-creation-time and Last-Modified header values.
   */
  @XmlElement(name = "CreationTime")
  @XmlJavaTypeAdapter(JaxbDateSerializer.class)
  public Date creationTime;

  @XmlElement(name = "LastModifiedTime")
  @XmlJavaTypeAdapter(JaxbDateSerializer.class)
  public Date lastModified;

  /**
   * Priority defaults to 9 and, being a primitive, is always written, even when it was never set.
   */
  @XmlElement(name = "Priority")
  public int priority = 9;

  /**
   * A SqlTask is written as an SQL element and a JoinTask as JOINTASK, with list order kept.
   * Because the list starts empty, a job with no tasks still writes an empty Tasks wrapper.
   */
  @XmlElementWrapper(name = "Tasks")
  @XmlElements({@XmlElement(name = "SQL", type = SqlTask.class),
                @XmlElement(name = "Merge", type = MergeTask.class),
                @XmlElement(name = "SQLPlan", type = SqlPlanTask.class),
                @XmlElement(name = "DT", type = DTTask.class),
                @XmlElement(name = "COPY", type = CopyTask.class),
                @XmlElement(name = "Backup", type = BackupTask.class),
                @XmlElement(name = "CTR", type = CTRTask.class),
                @XmlElement(name = "MapReduce", type = MapReduceTask.class),
                @XmlElement(name = "Graph", type = GraphTask.class),
                @XmlElement(name = "Admin", type = AdminTask.class),
                @XmlElement(name = "XLib", type = XLibTask.class),
                @XmlElement(name = "Matrix", type = MatrixTask.class),
                @XmlElement(name = "Stat", type = StatTask.class),
                @XmlElement(name = "SubJob", type = SubJobTask.class),
                @XmlElement(name = "PLSQL", type = PLTask.class),
                @XmlElement(name = "Lineage", type = LineageTask.class),
                @XmlElement(name = "SQLCost", type = SqlCostTask.class),
                @XmlElement(name = "JOINTASK", type = JoinTask.class) })
  public List<Task> taskListing = new LinkedList<Task>();

  /**
   * A null dag gives no DAG element, because the adapter returns null for it. On reading, a
   * missing or unknown RunMode makes the adapter throw ClientException.
   */
  @XmlElement(name = "DAG")
  @XmlJavaTypeAdapter(DagXmlAdapter.class)
  public Dag dag;
}
