/*
 * Streams a job status JSON document with a JsonReader and reports it to listeners as events.
 * Enter and exit calls wrap the job, each task and each instance, with calls in between for string
 * job fields, known task fields and each parsed instance. Events fire in document order, so a job
 * field that appears after tasks in the text reaches listeners only after the tasks. Each listener
 * call is wrapped so that a listener's exception goes to its own parseFailed and the walk goes on.
 * A malformed document ends the walk and is reported to every listener.
 */
package com.aliyun.odps.sqltask.job;

import com.aliyun.odps.sqltask.JsonHelper;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class JobStatusWalker implements AutoCloseable{
  JsonReader reader;

  List<JobStatusWalkerListener> listeners;
  private final Gson gson;

  public JobStatusWalker(Gson gson, Reader in) {
    this.gson = gson;

    reader = new JsonReader(in);

    listeners = new ArrayList<>();
  }

  public JobStatusWalker(Reader in) {
    this(new Gson(), in);
  }

  public void addListener(JobStatusWalkerListener callback) {
    listeners.add(callback);
  }

  /**
   * Call after all listeners are added. A second call finds the reader already consumed and
   * reports that failure instead.
   */
  public void walk() {
    try {
      reader.beginObject();
      onEnterJob(null);
      while (reader.hasNext()) {
        String name = reader.nextName();
        switch (name) {
          case "tasks":
            reader.beginObject();
            while (reader.hasNext()) {
              String taskName = reader.nextName();
              reader.beginObject();
              onEnterTask(taskName);
              parseTask();
              onExitTask(taskName);
              reader.endObject();
            }
            reader.endObject();
            break;
          default:
            JsonToken peek = reader.peek();
            // Only string job fields are forwarded; numbers, booleans, arrays and objects at job
            // level are skipped.
            if (peek == JsonToken.STRING) {
              jobLevelCallback(name, reader.nextString());
            } else {
              reader.skipValue();
            }
            break;
        }
      }
      reader.endObject();
      onExitJob(null);
    } catch (Exception e) {
      // Any read error skips the remaining events, including exitJob.
      onException(e);
    }
  }

  private void parseTask() throws IOException {
    while (reader.hasNext()) {
      String name = reader.nextName();
      switch (name) {
        case "instances":
          reader.beginObject();
          while (reader.hasNext()) {
            String instanceName = reader.nextName();
            onEnterInstacne(instanceName);
            // Gson consumes the whole instance object from the shared reader, leaving it at the
            // next instance name.
            JobStatus.Instance instance = gson.fromJson(reader, JobStatus.Instance.class);
            instanceLevelCallback(instance);
            onExitInstacne(instanceName);
          }
          reader.endObject();
          break;
        case "progress":
        case "taskFailCause":
          taskLevelCallback(name, reader.nextString());
          break;
        case "taskStartTime":
        case "taskFinishTime":
          taskLevelCallback(name, reader.nextLong());
          break;
        case "fatalInstance":
          // Gson reads the array into a List, which ErrorMessageCollector casts to List<String>.
          taskLevelCallback(name, gson.fromJson(reader, List.class));
          break;
        // Unrecognized task fields are skipped whole, nested values included.
        default:
          reader.skipValue();
          break;
      }
    }
  }


  private void onEnterJob(String name) {
    for (JobStatusWalkerListener listener : listeners) {
      try {
        listener.enterJob(name);
      } catch (Exception e) {
        listener.parseFailed(e, "JobName:" + name);
      }
    }
  }

  private void onEnterTask(String name) {
    for (JobStatusWalkerListener listener : listeners) {
      try {
        listener.enterTask(name);
      } catch (Exception e) {
        listener.parseFailed(e, "TaskName: " + name);
      }
    }
  }

  private void onEnterInstacne(String name) {
    for (JobStatusWalkerListener listener : listeners) {
      try {
        listener.enterInstance(name);
      } catch (Exception e) {
        listener.parseFailed(e, "InstanceName: " + name);
      }
    }
  }

  private void onExitJob(String name) {
    for (JobStatusWalkerListener listener : listeners) {
      try {
        listener.exitJob(name);
      } catch (Exception e) {
        listener.parseFailed(e, "JobName: " + name);
      }
    }
  }

  private void onExitTask(String name) {
    for (JobStatusWalkerListener listener : listeners) {
      try {
        listener.exitTask(name);
      } catch (Exception e) {
        listener.parseFailed(e, "TaskName: " + name);
      }
    }
  }

  private void onExitInstacne(String name) {
    for (JobStatusWalkerListener listener : listeners) {
      try {
        listener.exitInstance(name);
      } catch (Exception e) {
        listener.parseFailed(e, "InstanceName: " + name);
      }
    }
  }

  private void jobLevelCallback(String fieldName, Object fieldValue) {
    for (JobStatusWalkerListener listener : listeners) {
      try {
        listener.walkJobField(fieldName, fieldValue);
      } catch (Exception e) {
        listener.parseFailed(e, "JobFieldName: " + fieldName);
      }
    }
  }

  private void taskLevelCallback(String fieldName, Object fieldValue) {
    for (JobStatusWalkerListener listener : listeners) {
      try {
        listener.walkTaskField(fieldName, fieldValue);
      } catch (Exception e) {
        listener.parseFailed(e, "TaskFieldName: " + fieldName);
      }
    }
  }

  private void instanceLevelCallback(JobStatus.Instance instance) {
    for (JobStatusWalkerListener listener : listeners) {
      try {
        listener.walkInstance(instance);
      } catch (Exception e) {
        // The failed instance is serialized back to JSON as the context message.
        listener.parseFailed(e, JsonHelper.create().toJson(instance));
      }
    }
  }

  /**
   * Unlike the other dispatchers this has no try, so an exception thrown by one listener's
   * parseFailed escapes walk and later listeners are not told.
   */
  private void onException(Exception e) {
    for (JobStatusWalkerListener listener : listeners) {
      listener.parseFailed(e, "");
    }
  }

  /**
   * Closing the JsonReader also closes the Reader passed in. A close failure is rethrown
   * unchecked, since this close declares no checked exception.
   */
  @Override
  public void close() {
    if (reader != null) {
      try {
        reader.close();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
