/*
 * Holds one task's planned and historical values from an HBO plan. The values are fixed at
 * construction because there are no setters and the constructor is reachable only through Builder.
 * Cpu, memory and instance are required builder arguments. History instance, output records,
 * output bytes and running time are optional and stay -1 when they are not set.
 */
package com.aliyun.odps.lot.cbo.converter.pot.handler.hbo;

public class TaskResource {

  private int cpu;
  private int mem;
  private int instance;
  private int historyInstance;
  private double outputRecords;
  private double outputBytes;
  private int runningTime;

  private TaskResource(int cpu, int mem, int instance,
      int historyInstance, double outputRecords, double outputBytes, int runningTime) {
    this.cpu = cpu;
    this.mem = mem;
    this.instance = instance;
    this.historyInstance = historyInstance;
    this.outputRecords = outputRecords;
    this.outputBytes = outputBytes;
    this.runningTime = runningTime;
  }

  public int getCpu() {
    return cpu;
  }

  public int getMem() {
    return mem;
  }

  public int getInstance() {
    return instance;
  }

  public int getHistoryInstance() {
    return historyInstance;
  }

  public double getOutputRecords() {
    return outputRecords;
  }

  public double getOutputBytes() {
    return outputBytes;
  }

  public int getRunningTime() {
    return runningTime;
  }

  public static class Builder {
    private int cpu;
    private int mem;
    private int instance;
    /**
     * -1 marks a value missing from the plan; HBOHandler applies only positive values.
     */
    private int historyInstance = -1;
    private double outputRecords = -1;
    private double outputBytes = -1;
    private int runningTime = -1;

    /**
     * Package-private, so only code in this package, such as HBOPlanParser, can start a build; the
     * parser passes -1 for missing required values.
     */
    Builder(int cpu, int mem, int instance) {
      this.cpu = cpu;
      this.mem = mem;
      this.instance = instance;
    }

    /**
     * Setters return the builder so calls can chain. new Builder(2, 4096,
     * 10).historyInstance(8).build() leaves outputRecords, outputBytes and runningTime at -1.
     */
    public Builder historyInstance(int historyInstance) {
      this.historyInstance = historyInstance;
      return this;
    }

    public Builder outputRecords(double outputRecords) {
      this.outputRecords = outputRecords;
      return this;
    }

    public Builder outputBytes(double outputBytes) {
      this.outputBytes = outputBytes;
      return this;
    }

    public Builder runningTime(int runningTime) {
      this.runningTime = runningTime;
      return this;
    }

    public TaskResource build() {
      return new TaskResource(cpu, mem, instance,
          historyInstance, outputRecords, outputBytes, runningTime);
    }
  }
}
