package com.aliyun.odps.sqltask.dependency;

public interface ShennongCounter {

  enum CounterName {
    // dataTask的QPS
    SQLTASK_HBO_PLAN_QPS,
     // 无效的planMsg的QPS
    SQLTASK_HBO_INVALID_PLAN_QPS,
     // 过期的planMsg的QPS
    SQLTASK_HBO_EXPIRED_PLAN_QPS,
    // metering失败的QPS
    SQLTASK_METERING_FAILED_QPS,
  }

  /**
   * 上报qps类型的监控
   * @param name 监控点名称
   * @param value qps值，一般为1
   */
  void constQpsCounter(String name, long value);

  /**
   * 上报set类型的监控
   * @param name 监控点名称
   * @param value 上报数值
   */
  void constSetCounter(String name, long value);

  /**
   * 上报latency类型的监控
   * @param name 监控点名称
   * @param millSeconds 时延, 单位: 毫秒
   */
  void constLatencyCounter(String name, long millSeconds);

  /**
   * 上报计数类型的监控
   * @param name 监控点名称
   * @param value 数值
   */
  void constAddCounter(String name, long value);
}
