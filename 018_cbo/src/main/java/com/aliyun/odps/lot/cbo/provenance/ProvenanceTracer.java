package com.aliyun.odps.lot.cbo.provenance;

/**
 * Tracer of where plan nodes come from, one per optimizer context.
 */
public class ProvenanceTracer {

  /**
   * Returns a new tracer on every call, not a shared one.
   */
  public static ProvenanceTracer instance() {
    return new ProvenanceTracer();
  }
}
