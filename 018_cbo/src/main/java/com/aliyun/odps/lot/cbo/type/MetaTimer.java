/*
 * Keeps a per-thread running total of wall-clock milliseconds spent inside timed callbacks, but
 * only while the global switch is on. watch runs the callback and adds its elapsed time to the
 * thread's total, even when the callback throws. reset returns the total and zeroes it, so a
 * caller reads and clears between measurements.
 */
package com.aliyun.odps.lot.cbo.type;

public class MetaTimer<E> {

  private static ThreadLocal<Long> threadLocal = new ThreadLocal<>();

  private static boolean isEnable = false;

  public static void setEnable(boolean flag) {
    isEnable = flag;
  }

  public static long reset() {
    Long rt = threadLocal.get();
    // Stores zero rather than removing the value, so later watch calls add onto zero.
    threadLocal.set(0l);
    return rt == null ? 0 : rt;
  }

  public interface Runnable<E> {
    public E run();
  }

  public E watch(Runnable<E> impl) {
    if (isEnable) {
      long st = System.currentTimeMillis();
      E e = null;
      try {
        e = impl.run();
      } catch (Throwable t) {
        // a failure while timing is passed on to the caller once the time is recorded
        throw t;
      } finally {
        long et = System.currentTimeMillis();
        Long pass = threadLocal.get();
        if (pass == null) {
          threadLocal.set(et - st);
        } else {
          threadLocal.set(pass + (et - st));
        }
      }
      return e;
    } else {
      return impl.run();
    }
  }
}
