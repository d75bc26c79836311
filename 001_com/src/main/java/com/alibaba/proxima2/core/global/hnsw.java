/*
 * Exposes two native sentinel constants to Java, an invalid node id as an int and an invalid key
 * as a long, each read through a JavaCPP getter after the native library loads.
 */
package com.alibaba.proxima2.core.global;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.MemberGetter;
import org.bytedeco.javacpp.annotation.Namespace;

public class hnsw extends com.alibaba.proxima2.presets.hnsw {
  static {
    Loader.load();
  }

  @Namespace("proxima2::hnsw")
  @MemberGetter
  public static native @Cast("const proxima2::hnsw::node_id_t") int kInvalidNodeId();
  @Namespace("proxima2::hnsw")
  @MemberGetter
  public static native @Cast("const proxima2::hnsw::key_t") long kInvalidKey();
}
