/*
 * Supplies a never-ending InputStream that yields a byte of value 1 at most once per interval,
 * paced by one shared lastBeatTime, until stop makes it end.
 */
package com.aliyun.odps.debugger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * HeartBeatGenerator generates a heartBeat stream, which yields one byte at most once per interval
 */
public class HeartBeatGenerator {
  private boolean on = true;
  private Long lastBeatTime = null;
  private InputStream inputStream;

  public InputStream getInputStream() {
    return inputStream;
  }

  public HeartBeatGenerator(int interval) {
    inputStream = new InputStream() {
      @Override
      public int available() {
        // Reports one byte available while on, even if the next read would block until the
        // interval has passed.
        return on ? 1 : 0;
      }

      @Override
      public int read() throws IOException {
        // After stop, read returns -1, so a consumer sees end of stream.
        if (!on){
          return -1;
        }
        while (true) {
          if(beatReady()){
            break;
          } else {
            try {
              // An interrupt is printed and the loop keeps waiting, so read returns only when a
              // beat is due.
              Thread.sleep(interval);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }
        return 1;
      }

      // The first call is due at once; after that, each beat needs interval milliseconds since the
      // last one. For example, with interval 1000, a beat at t=0 and a read at t=200 sleep until
      // t=1200, where 1200-0 >= 1000 succeeds.
      private boolean beatReady(){
        Long now = new Date().getTime();
        if (lastBeatTime == null) {
          lastBeatTime = now;
          return true;
        } else if (now - lastBeatTime < interval) {
          return false;
        }else{
          lastBeatTime = now;
          return true;
        }

      }
    };

  }

  public void stop() {
    this.on = false;
  }
}
