/*
 * Part of the REST service stand-in (see RestService): a MapReduce task of a job instance runs on
 * the SDK stand-in's local MapReduce host, its JobConf properties as the job's settings (the
 * classes they name must be on this service's class path). Its result is the job's summary.
 */
package restservice;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.runner.LocalJobRunner;
import com.aliyun.odps.mapreduce.runner.NetworkRunningJob;

final class MapReduceTasks {

  private MapReduceTasks() {
  }

  static String run(Element task) throws Exception {
    JobConf conf = new JobConf();
    Element props = Xml.child(task, "JobConf");
    for (Node n = props == null ? null : props.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && ((Element) n).getTagName().equals("Property")) {
        conf.set(Xml.text((Element) n, "Name"), Xml.text((Element) n, "Value"));
      }
    }
    NetworkRunningJob job = LocalJobRunner.submit(conf);
    job.waitForCompletion();
    if (!job.isSuccessful()) {
      throw new Exception(job.getResult());
    }
    return job.getResult();
  }
}
