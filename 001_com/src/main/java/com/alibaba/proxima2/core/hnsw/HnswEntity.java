/*
 * Wraps a native graph-index entity so that Java can read and change its size settings and
 * counters, add vectors and neighbor links, fetch stored vectors, keys and neighbor lists, and
 * load it from an index container. The class initializer loads the native library and then copies
 * each numeric default into a static final field, so later reads are plain Java field accesses.
 * Node ids travel as Java int, keys as Java long and size_t values as long. Segment id strings are
 * read from native code on each call.
 */
package com.alibaba.proxima2.core.hnsw;

import com.alibaba.proxima2.core.IndexContainer;
import com.alibaba.proxima2.core.IndexDumper;
import com.alibaba.proxima2.core.IndexMeta;
import com.alibaba.proxima2.presets.hnsw;

import java.nio.IntBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.SizeTPointer;
import org.bytedeco.javacpp.annotation.ByPtrPtr;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.MemberGetter;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;
import org.bytedeco.javacpp.annotation.StdString;

@Namespace("proxima2::hnsw")
@Properties(inherit = hnsw.class)
@NoOffset
public class HnswEntity extends Pointer {
  /**
   * These blank finals are each assigned exactly once in the static block, and the compiler
   * rejects any path that leaves one unassigned. uint32_t constants land in a Java int, so a
   * native value above 2147483647 would read as negative.
   */
  public static final int kRevision;
  public static final long kMaxGraphLayers;
  public static final int kDefaultEfConstruction;
  public static final int kDefaultEf;
  public static final int kDefaultNeighborCnt;
  public static final int kDefaultUpperNeighborCnt;
  public static final int kMaxNeighborCnt;
  public static final float kDefaultScanRatio;
  public static final int kDefaultMinScanLimit;
  public static final int kDefaultMaxScanLimit;
  public static final float kDefaultBFNegativeProbility;
  public static final int kDefaultScalingFactor;
  public static final int kDefaultBruteForceThreshold;
  public static final int kDefaultDocsHardLimit;
  public static final float kDefaultDocsSoftLimitRatio;
  public static final long kMaxChunkSize;
  public static final long kDefaultChunkSize;
  public static final long kDefaultMaxChunkCnt;
  public static final float kDefaultNeighborPruneRatio;
  public static final float kDefaultUpperNeighborRatio;

  static {
    // Has to come before the assignments below, because each one calls a native getter that needs
    // the library bound.
    Loader.load();
    // Cache the native constants once the library is loaded
    kRevision = kRevision();
    kMaxGraphLayers = kMaxGraphLayers();
    kDefaultEfConstruction = kDefaultEfConstruction();
    kDefaultEf = kDefaultEf();
    kDefaultNeighborCnt = kDefaultNeighborCnt();
    kDefaultUpperNeighborCnt = kDefaultUpperNeighborCnt();
    kMaxNeighborCnt = kMaxNeighborCnt();
    kDefaultScanRatio = kDefaultScanRatio();
    kDefaultMinScanLimit = kDefaultMinScanLimit();
    kDefaultMaxScanLimit = kDefaultMaxScanLimit();
    kDefaultBFNegativeProbility = kDefaultBFNegativeProbility();
    kDefaultScalingFactor = kDefaultScalingFactor();
    kDefaultBruteForceThreshold = kDefaultBruteForceThreshold();
    kDefaultDocsHardLimit = kDefaultDocsHardLimit();
    kDefaultDocsSoftLimitRatio = kDefaultDocsSoftLimitRatio();
    kMaxChunkSize = kMaxChunkSize();
    kDefaultChunkSize = kDefaultChunkSize();
    kDefaultMaxChunkCnt = kDefaultMaxChunkCnt();
    kDefaultNeighborPruneRatio = kDefaultNeighborPruneRatio();
    kDefaultUpperNeighborRatio = kDefaultUpperNeighborRatio();
  }

  /**
   * Wraps the address held by p; no new native entity is created here.
   */
  public HnswEntity(Pointer p) {
    super(p);
  }

  public native @Cast("size_t") long neighbor_cnt(@Cast("proxima2::hnsw::level_t") int level);

  public native @Cast("size_t") long neighbor_cnt();

  public native @Cast("size_t") long min_neighbor_cnt();

  public native @Cast("size_t") long upper_neighbor_cnt();

  /**
   * Returns an address rather than a value, so writes through it reach native memory directly
   * instead of going through a setter.
   */
  public native @Cast("proxima2::hnsw::node_id_t*") IntPointer mutable_doc_cnt();

  public native @Cast("proxima2::hnsw::node_id_t") int doc_cnt();

  public native @Cast("size_t") long scaling_factor();

  public native @Cast("size_t") long prune_cnt();

  public native @Cast("proxima2::hnsw::node_id_t") int entry_point();

  public native @Cast("proxima2::hnsw::level_t") int cur_max_level();

  public native @Cast("size_t") long vector_size();

  public native @Cast("size_t") long node_size();

  public native @Cast("size_t") long ef_construction();

  public native void set_vector_size(@Cast("size_t") long val);

  public native void set_prune_cnt(@Cast("size_t") long val);

  public native void set_scaling_factor(@Cast("size_t") long val);

  public native void set_neighbor_cnt(@Cast("size_t") long val);

  public native void set_min_neighbor_cnt(@Cast("size_t") long val);

  public native void set_upper_neighbor_cnt(@Cast("size_t") long val);

  public native void set_ef_construction(@Cast("size_t") long val);

  public native int cleanup();

  @Override
  public native @SharedPtr HnswEntity clone();

  public native @Cast("proxima2::hnsw::key_t") long get_key(@Cast("proxima2::hnsw::node_id_t") int id);

  /**
   * Only an address comes back, with no length, so the caller must size its reads, for instance
   * from vector_size().
   */
  public native @Const Pointer get_vector(@Cast("proxima2::hnsw::node_id_t") int id);

  public native @Const Pointer get_vector_by_key(@Cast("uint64_t") long key);

  public native int get_vector(@Cast("const proxima2::hnsw::node_id_t*") IntPointer ids, @Cast("uint32_t") int count, @Cast("const void**") PointerPointer vectors);

  public native int get_vector(@Cast("const proxima2::hnsw::node_id_t*") IntPointer ids, @Cast("uint32_t") int count, @Cast("const void**") @ByPtrPtr Pointer vectors);

  public native int get_vector(@Cast("const proxima2::hnsw::node_id_t*") IntBuffer ids, @Cast("uint32_t") int count, @Cast("const void**") @ByPtrPtr Pointer vectors);

  public native int get_vector(@Cast("const proxima2::hnsw::node_id_t*") int[] ids, @Cast("uint32_t") int count, @Cast("const void**") @ByPtrPtr Pointer vectors);

  public native @Const @ByVal Neighbors get_neighbors(@Cast("proxima2::hnsw::level_t") int level, @Cast("proxima2::hnsw::node_id_t") int id);

  /**
   * The native call stores the assigned node id through new_id; with the int[] form it is in
   * element 0 after the call returns.
   */
  public native int add_vector(@Cast("proxima2::hnsw::level_t") int level, @Cast("proxima2::hnsw::key_t") long key, @Const Pointer vec, @Cast("proxima2::hnsw::node_id_t*") IntPointer new_id);

  public native int add_vector(@Cast("proxima2::hnsw::level_t") int level, @Cast("proxima2::hnsw::key_t") long key, @Const Pointer vec, @Cast("proxima2::hnsw::node_id_t*") IntBuffer new_id);

  public native int add_vector(@Cast("proxima2::hnsw::level_t") int level, @Cast("proxima2::hnsw::key_t") long key, @Const Pointer vec, @Cast("proxima2::hnsw::node_id_t*") int[] new_id);

  /**
   * Unlike add_vector, this returns nothing, so no result code comes back to Java.
   */
  public native void add_neighbor(@Cast("proxima2::hnsw::level_t") int level, @Cast("proxima2::hnsw::node_id_t") int from_id, @Cast("uint32_t") int neighbor_idx, @Cast("proxima2::hnsw::node_id_t") int to_id);

  public native void update_ep_and_level(@Cast("proxima2::hnsw::node_id_t") int ep, @Cast("proxima2::hnsw::level_t") int cur_max_level);

  public native int load(@Const @ByRef @SharedPtr IndexContainer container, @Const @ByRef IndexMeta meta, @Cast("bool") boolean force);

  /**
   * Static, so it needs no entity; the computed padding is written through the SizeTPointer, which
   * needs room for one size_t.
   */
  public static native int CalcAndAddPadding(@SharedPtr IndexDumper dumper, @Cast("size_t") long segment_meta_size, @Cast("size_t*") SizeTPointer padding);

  /**
   * Each call copies the native std::string into a new BytePointer; call getString() on it to get
   * a Java String.
   */
  public static native @MemberGetter @StdString BytePointer kGraphHeaderSegmentId();

  public static native @MemberGetter @StdString BytePointer kGraphFeaturesSegmentId();

  public static native @MemberGetter @StdString BytePointer kGraphKeysSegmentId();

  public static native @MemberGetter @StdString BytePointer kGraphNeighborsSegmentId();

  public static native @MemberGetter @StdString BytePointer kGraphOffsetsSegmentId();

  public static native @MemberGetter @StdString BytePointer kGraphMappingSegmentId();

  public static native @MemberGetter @StdString BytePointer kHnswHeaderSegmentId();

  public static native @MemberGetter @StdString BytePointer kHnswNeighborsSegmentId();

  public static native @MemberGetter @StdString BytePointer kHnswOffsetsSegmentId();

  /**
   * Raw getters behind the cached fields above; each call crosses into native code, so Java code
   * can read the fields instead.
   */
  public static native @MemberGetter @Cast("const uint32_t") int kRevision();

  public static native @MemberGetter @Cast("const size_t") long kMaxGraphLayers();

  public static native @MemberGetter @Cast("const uint32_t") int kDefaultEfConstruction();

  public static native @MemberGetter @Cast("const uint32_t") int kDefaultEf();

  public static native @MemberGetter @Cast("const uint32_t") int kDefaultNeighborCnt();

  public static native @MemberGetter @Cast("const uint32_t") int kDefaultUpperNeighborCnt();

  public static native @MemberGetter @Cast("const uint32_t") int kMaxNeighborCnt();

  public static native @MemberGetter float kDefaultScanRatio();

  public static native @MemberGetter @Cast("const uint32_t") int kDefaultMinScanLimit();

  public static native @MemberGetter @Cast("const uint32_t") int kDefaultMaxScanLimit();

  public static native @MemberGetter float kDefaultBFNegativeProbility();

  public static native @MemberGetter @Cast("const uint32_t") int kDefaultScalingFactor();

  public static native @MemberGetter @Cast("const uint32_t") int kDefaultBruteForceThreshold();

  public static native @MemberGetter @Cast("const uint32_t") int kDefaultDocsHardLimit();

  public static native @MemberGetter float kDefaultDocsSoftLimitRatio();

  public static native @MemberGetter @Cast("const size_t") long kMaxChunkSize();

  public static native @MemberGetter @Cast("const size_t") long kDefaultChunkSize();

  public static native @MemberGetter @Cast("const size_t") long kDefaultMaxChunkCnt();

  public static native @MemberGetter float kDefaultNeighborPruneRatio();

  public static native @MemberGetter float kDefaultUpperNeighborRatio();
}
