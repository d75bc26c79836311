// Stand-in for the Fuxi (cluster scheduler) DAG API class of the same name: only what 006 calls.
package com.aliyun.fuxi.dag.api;

import com.aliyun.fuxi.dag.api.descriptor.InputDescriptor;
import com.aliyun.fuxi.dag.api.descriptor.OutputDescriptor;

public class EdgeProperty {
  public enum DataMovementType { SCATTER_GATHER }

  public enum DataSourceType { PERSISTED }

  public enum SchedulingType { SEQUENTIAL }

  final DataMovementType dataMovement;
  final DataSourceType dataSource;
  final SchedulingType scheduling;
  final OutputDescriptor output;
  final InputDescriptor input;

  private EdgeProperty(DataMovementType dataMovement, DataSourceType dataSource, SchedulingType scheduling,
                       OutputDescriptor output, InputDescriptor input) {
    this.dataMovement = dataMovement;
    this.dataSource = dataSource;
    this.scheduling = scheduling;
    this.output = output;
    this.input = input;
  }

  public static EdgeProperty create(DataMovementType dataMovement, DataSourceType dataSource,
                                    SchedulingType scheduling, OutputDescriptor output, InputDescriptor input) {
    return new EdgeProperty(dataMovement, dataSource, scheduling, output, input);
  }
}
