/*
 * Runs a single map task that loops "count" times, allocating small arrays and keeping one in a
 * map each pass. Every million passes it samples the process's CPU usage. At the end it sets the
 * counter highcpu/cpu_exceed_150 to 1 if the highest sample was over 150 percent, and to 0
 * otherwise. The CPU helper measures process CPU time against wall time since its previous call,
 * so its first call only records a starting point.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/*
 * 模拟高cpu消耗情况, 用于监测运行情况
 */
public class TestHigCPU {

  /**
   * Keeps the previous sample between calls. Values above 100 mean more than one core was busy:
   * 3e9 ns of CPU time over 2e9 ns of wall time gives 150.
   */
  static class CPU {

    private long lastSystemTime = 0;
    private long lastProcessCpuTime = 0;

    public synchronized double getCpuUsage() {
      // A wall time of zero means nothing has been sampled yet, so the first call records a
      // starting point and returns 0.
      if (lastSystemTime == 0) {
        baselineCounters();
        return 0.0;
      }
      long systemTime = System.nanoTime();
      long processCpuTime = 0;

      // Process CPU time comes only from the com.sun.management bean; if the bean is not of that
      // type, processCpuTime stays 0.
      if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean) {
        processCpuTime =
            ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                .getProcessCpuTime();

      }
      double cpuUsage =
          (double) (processCpuTime - lastProcessCpuTime) / (double) (systemTime - lastSystemTime);
      lastSystemTime = systemTime;
      lastProcessCpuTime = processCpuTime;
      return cpuUsage * 100;
    }

    private void baselineCounters() {
      lastSystemTime = System.nanoTime();
      if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean) {
        lastProcessCpuTime =
            ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                .getProcessCpuTime();
      }
    }
  }

  public static class MapClass extends Mapper<Text, LongWritable> {

    /**
     * Overriding run means no input records are read; the workload comes entirely from the loop
     * below.
     */
    @Override
    public void run(MapContext<Text, LongWritable> context) throws IOException, InterruptedException {

      CPU cpu = new CPU();
      // This first call only records the starting point, so the peak starts at 0.
      double maxCpuUsage = cpu.getCpuUsage();

      int mapCount = context.getConfiguration().getInt("count", 1);
      int arrayCount = 10;

      Map<Integer, Integer[]> map = new HashMap<Integer, Integer[]>();

      int id = context.getTaskAttemptID().getTaskId();
      // Runs exactly count passes, with mapCount going from count-1 down to 0. A sample is taken
      // when mapCount is a multiple of 1,000,000, which includes the final pass at 0.
      while (--mapCount >= 0) {
        int x = mapCount % 1000000;
        if (0 == x) {
          maxCpuUsage = Math.max(cpu.getCpuUsage(), maxCpuUsage);
          System.out.println(mapCount + ", max cpu: " + maxCpuUsage);
        }
        // Each pass stores a 4-element array under its own key, so memory held grows with count.
        Integer intArr[] = new Integer[4];
        Arrays.fill(intArr, id);
        for (int i = 0; i < arrayCount; ++i) {
          // Each copyArr is dropped as soon as it is made; these allocations only add allocation
          // and garbage-collection work.
          Integer copyArr[] = new Integer[100];
          if (0 == x && 0 == i) {
            System.out.println(copyArr.length);
          }
        }
        map.put(mapCount, intArr);
      }

      System.out.println("max cpu: " + maxCpuUsage);

      // The counter is set on both branches, so it is always reported.
      if (maxCpuUsage > 150.0) {
        context.getCounter("highcpu", "cpu_exceed_150").setValue(1);
      } else {
        context.getCounter("highcpu", "cpu_exceed_150").setValue(0);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("Usage: <map mem> <map array count>");
      System.exit(2);
    }

    // 启动MR作业
    JobConf conf = new JobConf();
    conf.setMapperClass(MapClass.class);
    conf.setAllowNoInput(true);
    conf.setNumMapTasks(1);
    conf.setNumReduceTasks(0);
    // args[0] is the map task's memory and args[1] is the loop count; the value is checked later
    // by getInt in the task.
    conf.setMemoryForMapTask(Long.parseLong(args[0]));
    conf.set("count", args[1]);

    JobClient.runJob(conf);
  }

}
