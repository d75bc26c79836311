/*
 * Implements the counter interface by forwarding each of the four counter kinds, with its name and
 * value, to the matching static method of the imported JNI counter class. No state is kept.
 */
package com.aliyun.odps.sqltasknative;

import com.aliyun.odps.lot.cbo.monitor.ShenNongCounterJni;
import com.aliyun.odps.sqltask.dependency.ShennongCounter;

public class JniShennongCounter implements ShennongCounter {

  @Override
  public void constQpsCounter(String counterName, long counterValue) {
    ShenNongCounterJni.constQpsCounter(counterName, counterValue);
  }

  @Override
  public void constSetCounter(String counterName, long counterValue) {
    ShenNongCounterJni.constSetCounter(counterName, counterValue);
  }

  @Override
  public void constLatencyCounter(String counterName, long counterValue) {
    ShenNongCounterJni.constLatencyCounter(counterName, counterValue);
  }

  @Override
  public void constAddCounter(String counterName, long counterValue) {
    ShenNongCounterJni.constAddCounter(counterName, counterValue);
  }
}
