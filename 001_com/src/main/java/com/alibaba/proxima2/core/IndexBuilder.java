/*
 * Binds the native index builder module, driven through int status codes. init takes the index
 * meta and parameters; train, build and dump then work on holders, trainers and dumpers passed as
 * std::shared_ptr, and cleanup is the matching native teardown. The static helpers chain train
 * with build, and train and build with dump. The nested Stats class exposes counters and cost
 * times that can be read, set, or changed in place through pointers.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.LongPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.SizeTPointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;

@Namespace("aitheta2")
@Properties(inherit = proxima.class)
public class IndexBuilder extends IndexModule {
  static {
    Loader.load();
  }

  /**
   * No allocating constructor is declared, so a Java IndexBuilder only wraps an address obtained
   * elsewhere.
   */
  public IndexBuilder(Pointer p) {
    super(p);
  }

  /**
   * Both arguments go by const reference; the int result is the native status code.
   */
  public native int init(
      @ByRef @Const IndexMeta raw_index_meta, @ByRef @Const IndexParams index_params);


  public native int cleanup();

  public native int train(@SharedPtr IndexHolder train_holder);

  /**
   * Same as train(holder), but with an IndexThreads object also passed to the native call.
   */
  public native int train(@SharedPtr IndexThreads threads, @SharedPtr IndexHolder train_holder);

  /**
   * Takes a trainer instead of a holder as the training input.
   */
  public native int train(@SharedPtr IndexTrainer group_trainer);

  public native int build(@SharedPtr IndexHolder build_holder);

  public native int build(
      @SharedPtr IndexThreads threads, @SharedPtr IndexHolder build_holder);

  /**
   * The dumper is also passed as a shared_ptr; the int result is the status code.
   */
  public native int dump(@SharedPtr IndexDumper dumper);

  /**
   * Returned by const reference, so the Stats wrapper addresses the builder's own statistics
   * rather than a copy.
   */
  public native @ByRef @Const Stats stats();


  /**
   * Static helper that runs train and then build on builder with the same holder.
   */
  public static native int TrainAndBuild(
      @SharedPtr IndexBuilder builder, @SharedPtr IndexHolder holder);

  /**
   * Like TrainAndBuild, with a final dump to the given dumper.
   */
  public static native int TrainBuildAndDump(
      @SharedPtr IndexBuilder builder, @SharedPtr IndexHolder holder, @SharedPtr IndexDumper dumper);


  @NoOffset
  public static class Stats extends IndexStats {
    static {
      Loader.load();
    }

    public Stats() {
      super((Pointer) null);
      allocate();
    }

    public Stats(long size) {
      super((Pointer) null);
      allocateArray(size);
    }

    public Stats(Pointer p) {
      super(p);
    }

    private native void allocate();

    private native void allocateArray(long size);

    @Override
    public Stats position(long position) {
      return (Stats) super.position(position);
    }

    @Override
    public Stats getPointer(long i) {
      return (Stats) (new Stats(this)).offsetAddress(i);
    }


    /**
     * Each setter overwrites one counter; the Java long is cast to size_t.
     */
    public native void set_trained_count(@Cast("size_t") long cnt);

    public native void set_built_count(@Cast("size_t") long cnt);

    public native void set_dumped_count(@Cast("size_t") long cnt);

    public native void set_discarded_count(@Cast("size_t") long cnt);

    /**
     * The value is cast to uint64_t, so a negative Java long is stored as a large unsigned number.
     */
    public native void set_trained_costtime(
        @Cast("uint64_t") long microseconds);

    public native void set_built_costtime(@Cast("uint64_t") long microseconds);

    public native void set_dumped_costtime(@Cast("uint64_t") long microseconds);

    public native @Cast("size_t") long trained_count();

    public native @Cast("size_t") long built_count();

    public native @Cast("size_t") long dumped_count();

    public native @Cast("size_t") long discarded_count();

    /**
     * A uint64_t above Long.MAX_VALUE comes back negative in Java; Long.toUnsignedString shows it
     * correctly.
     */
    public native @Cast("uint64_t") long trained_costtime();

    public native @Cast("uint64_t") long built_costtime();

    public native @Cast("uint64_t") long dumped_costtime();

    /**
     * Returns the counter's own address, so SizeTPointer.put(v) changes the statistic in place.
     */
    public native @Cast("size_t*") SizeTPointer mutable_trained_count();

    public native @Cast("size_t*") SizeTPointer mutable_built_count();

    public native @Cast("size_t*") SizeTPointer mutable_dumped_count();

    public native @Cast("size_t*") SizeTPointer mutable_discarded_count();

    /**
     * The LongPointer views uint64_t storage, so unsigned values above the signed range read as
     * negative.
     */
    public native @Cast("uint64_t*") LongPointer mutable_trained_costtime();

    public native @Cast("uint64_t*") LongPointer mutable_built_costtime();

    public native @Cast("uint64_t*") LongPointer mutable_dumped_costtime();

  }

}
