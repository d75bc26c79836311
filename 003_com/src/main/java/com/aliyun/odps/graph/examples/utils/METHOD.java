/*
 * Lists named hook points across vertex, loader, partitioner, combiner, aggregator,
 * worker-computer and resolver classes as enum constants.
 */
package com.aliyun.odps.graph.examples.utils;

public enum METHOD {
	vertex_setup, vertex_compute, vertex_cleanup, graphloader_setup, graphloader_load, partitioner_configure, partitioner_getPartition, combiner_configure, combiner_combine, aggregator_createInitialValue, aggregator_aggregate, aggregator_merge, aggregator_terminate, workercomputer_setup, workercomputer_cleanup, compute_vertexresolver_configure, compute_vertexresolver_resolve
}
