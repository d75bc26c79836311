/*
 * A raw vertex that also carries a halted or active state for computation.
 */
package com.aliyun.odps.graph.udf;

public interface UDFVertex extends RawVertex {

  /**
   * 设置该顶点状态为inactive，此后该顶点在完成一轮计算后将进入暂停状态，处于暂停状态的顶点仅在收到消息时会被唤醒
   */
  void voteToHalt();

  /**
   * 将顶点变为活动状态
   */
  void wakeUp();

  /**
   * 顶点是否是暂停状态
   */
  boolean isHalted();

}
