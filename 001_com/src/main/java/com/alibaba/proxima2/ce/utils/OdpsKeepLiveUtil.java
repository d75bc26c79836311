/*
 * Keeps an ODPS task reported as alive by calling TaskContext.progress every five minutes from a
 * daemon thread. start launches the thread, which loops while the flag in stop holds true. stop
 * replaces that flag with one holding false, so the loop ends when it next reads false. That check
 * comes only after the current sleep, which can be up to five minutes.
 */
package com.alibaba.proxima2.ce.utils;

import com.aliyun.odps.mapred.TaskContext;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdpsKeepLiveUtil {
  private final static Logger log = LoggerFactory.getLogger(OdpsKeepLiveUtil.class);

  TaskContext taskContext;
  AtomicBoolean stop;
  /**
   * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
   */
  Integer FIVE_MIN = 1000*60*5;

  public OdpsKeepLiveUtil(TaskContext taskContext) {
    this.taskContext = taskContext;
    this.stop = new AtomicBoolean(true);
  }

  public void start() {
    Thread t = new Thread(new KeepLiveHeartBeat());
    // As a daemon, the heartbeat thread does not keep the JVM running.
    t.setDaemon(true);
    t.setName("keep-live-heartbeat");
    t.start();
  }

  public void stop() {
    log.info("keep live stoped.");
    this.stop = new AtomicBoolean(false);
  }

  private class KeepLiveHeartBeat implements Runnable {

    @Override
    public void run() {
      while (stop.get()) {
        taskContext.progress();
        log.info("keep live progress success.");
        try {
          Thread.sleep(FIVE_MIN);
        } catch (InterruptedException e) {
          // An interrupt only cuts the current sleep short; the loop continues while the flag
          // reads true.
          System.err.printf("KeepLive heartbeat is interrupted. e:%s%n", e.getMessage());
        }
      }
    }
  }
}
