package com.aliyun.openservices.odps.jobs.internal;

import com.aliyun.openservices.odps.common.comm.ResponseMessage;
import com.aliyun.openservices.odps.common.parser.JAXBResultParser;
import com.aliyun.openservices.odps.common.parser.ResultParseException;
import com.aliyun.openservices.odps.common.parser.ResultParser;
import com.aliyun.openservices.odps.common.utils.IOUtils;
import com.aliyun.openservices.odps.internal.ParserUtils;
import com.aliyun.openservices.odps.jobs.JobInstanceListing;
import com.aliyun.openservices.odps.jobs.JobListing;
import com.aliyun.openservices.odps.jobs.TaskDetails;
import com.aliyun.openservices.odps.jobs.TaskProgress;
import com.aliyun.openservices.odps.jobs.TaskSummary;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * <code>JobResultParsers</code> define serials of job result parsers.
 *
 * Including parsers for:
 * <ul>
 * <li>job list/job
 * <ul>
 * <li>job list parser</li>
 * <li>job parser</li>
 * </ul>
 * </li>
 * 
 * <li>job instance list/job instance
 * <ul>
 * <li>job instance meta parser</li>
 * <li>job instance list parser</li>
 * <li>job instance result parser</li>
 * </ul>
 * </li>
 * 
 * <li>job instance status
 * <ul>
 * <li>job instance status parser</li>
 * </ul>
 * </li>
 * 
 * <li>task status
 * <ul>
 * <li>task status parser</li>
 * <li>task details parser</li>
 * <li>task summary parser</li>
 * <li>task progress parser</li>
 * </ul>
 * </li>
 * </ul>
 */
public class JobResultParsers {

  /**
   * build job list parser
   * 
   * @return {@link ResultParser}
   */
  public static ResultParser getJobListParser() {
    return new JAXBResultParser(JobListing.class);
  }

  /**
   * build job parser
   * 
   * @return {@link ResultParser}
   */
  public static ResultParser getJobParser() {
    return new ResultParser() {
      @Override
      public Object getObject(ResponseMessage response) throws ResultParseException {
        // The assert only runs with -ea.
        assert (response != null && response.getContent() != null);
        // The body gives the job. The header values read below then replace owner, creationTime
        // and lastModified, so any values for these in the XML are discarded.
        JobModel job = (JobModel) new JAXBResultParser(JobModel.class).getObject(response);
        String creationTime = ParserUtils.tryGetValue(response.getHeaders(), "x-odps-creation-time");
        String lastModified = ParserUtils.tryGetValue(response.getHeaders(), "Last-Modified");
        job.creationTime = ParserUtils.convertDate(creationTime);
        job.lastModified = ParserUtils.convertDate(lastModified);
        job.owner = ParserUtils.tryGetValue(response.getHeaders(), "x-odps-owner");
        return job;
      }
    };
  }

  /**
   * Build instance meta parser: start time, end time and owner read from the
   * response headers into a map.
   * 
   * @return instance parser
   * 
   */
  public static ResultParser getInstanceMetaParser() {
    // Reads only the headers and never reads the body. Callers look up the map keys "starttime",
    // "endtime" and "owner".
    return new ResultParser() {
      @Override
      public Object getObject(ResponseMessage response) throws ResultParseException {
        assert (response != null);
        Map<String, Object> propertyBag = new HashMap<String, Object>();
        String startTime = ParserUtils.tryGetValue(response.getHeaders(), "x-odps-start-time");
        String endTime = ParserUtils.tryGetValue(response.getHeaders(), "x-odps-end-time");
        propertyBag.put("starttime", ParserUtils.convertDate(startTime));
        propertyBag.put("endtime", ParserUtils.convertDate(endTime));
        propertyBag.put("owner", ParserUtils.tryGetValue(response.getHeaders(), "x-odps-owner"));
        return propertyBag;
      }
    };
  }

  /**
   * Get job instance status parser.
   * 
   * @return instance status parser
   */
  public static ResultParser getInstanceStatusParser() {
    return new ResultParser() {

      @Override
      public Object getObject(ResponseMessage response) throws ResultParseException {
        assert (response != null && response.getContent() != null);
        // Only status comes from the body. startTime, endTime and owner have no XML binding and
        // are set from the headers below.
        JobInstanceStatusModel model =
            (JobInstanceStatusModel) new JAXBResultParser(JobInstanceStatusModel.class)
                .getObject(response);
        String startTime = ParserUtils.tryGetValue(response.getHeaders(), "x-odps-start-time");
        String endTime = ParserUtils.tryGetValue(response.getHeaders(), "x-odps-end-time");
        model.startTime = ParserUtils.convertDate(startTime);
        model.endTime = ParserUtils.convertDate(endTime);
        model.owner = ParserUtils.tryGetValue(response.getHeaders(), "x-odps-owner");
        return model;
      }
    };
  }

  /**
   * Get job task details parser.
   * 
   * @return task details parser.
   */
  public static ResultParser getTaskDetailsParser() {
    // The body is kept whole as UTF-8 text and is not parsed.
    return new ResultParser() {

      @Override
      public Object getObject(ResponseMessage response) throws ResultParseException {
        assert (response != null);
        TaskDetails result = new TaskDetails();

        try {
          result.setValue(IOUtils.readStreamAsString(response.getContent(), "utf-8"));
        } catch (IOException e) {
          // A read failure is rethrown as ResultParseException, so callers handle a single
          // exception type.
          throw new ResultParseException(e);
        }

        String startTime = ParserUtils.tryGetValue(response.getHeaders(), "x-odps-start-time");
        String endTime = ParserUtils.tryGetValue(response.getHeaders(), "x-odps-end-time");
        result.setStartTime(ParserUtils.convertDate(startTime));
        result.setEndTime(ParserUtils.convertDate(endTime));
        result.setOwner(ParserUtils.tryGetValue(response.getHeaders(), "x-odps-owner"));
        return result;
      }
    };
  }

  /**
   * get job instance task list, task status details as list
   * 
   * @return task status list
   */
  public static ResultParser getTaskStatusParser() {
    // The whole instance's status goes into status and the per-task entries go into tasks.
    return new JAXBResultParser(JobInstanceTaskStatusModel.class);
  }

  /**
   * build instance task summary parser
   * 
   * @return task summary parser
   */
  public static ResultParser getTaskSummaryParser() {
    return new ResultParser() {
      @Override
      public Object getObject(ResponseMessage response) throws ResultParseException {
        assert (response != null);
        // This body is JSON, not XML, so the JAXB parser is not used.
        return TaskSummary.parseJson(response.getContent());
      }
    };
  }

  /**
   * Build instance task progress parser.
   * 
   * @return task progress parser.
   */
  public static ResultParser getTaskProgressParser() {
    return new JAXBResultParser(TaskProgress.class);
  }

  /**
   * Build instance result parser.
   * 
   * @return instance result parser.
   */
  public static ResultParser getInstanceResultParser() {
    return new ResultParser() {

      @Override
      public Object getObject(ResponseMessage response) throws ResultParseException {
        assert (response != null && response.getContent() != null);
        JobInstanceResultModel model =
            (JobInstanceResultModel) new JAXBResultParser(JobInstanceResultModel.class)
                .getObject(response);
        return model;
      }
    };
  }

  /**
   * build instance list parser
   * 
   * @return instance list parser
   */
  public static ResultParser getInstanceListParser() {
    return new JAXBResultParser(JobInstanceListing.class);
  }
}
