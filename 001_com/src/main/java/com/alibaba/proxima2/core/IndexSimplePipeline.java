/*
 * Binds a native pipeline object that setters configure with a feature type, a dimension, a major
 * order, and a named dumper, measure, builder and converter, each with its own params. run takes
 * an IndexHolder and a path. builder_stats and converter_stats expose native stats objects by
 * reference, not as copies.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;
import org.bytedeco.javacpp.annotation.StdString;

@Namespace("aitheta2")
@Properties(inherit = proxima.class)
public class IndexSimplePipeline extends Pointer {
    static { Loader.load(); }

  public IndexSimplePipeline() { super((Pointer)null); allocate(); }
  private native void allocate();
  public IndexSimplePipeline(Pointer p) { super(p); }
  /**
   * Allocates a native array of size pipelines; position and getPointer step through it without
   * moving the original wrapper.
   */
  public IndexSimplePipeline(long size) { super((Pointer)null); allocateArray(size); }
  private native void allocateArray(long size);

  @Override public IndexSimplePipeline position(long position) {
    return (IndexSimplePipeline)super.position(position);
  }
  @Override public IndexSimplePipeline getPointer(long i) {
    return new IndexSimplePipeline(this).offsetAddress(i);
  }

  
  /**
   * type and order are plain Java ints cast to the native enums, so only values those enums define
   * are meaningful.
   */
  public native void set_meta(@Cast("aitheta2::IndexMeta::FeatureTypes") int type, @Cast("uint32_t") int dim);

  public native void set_major_order(@Cast("aitheta2::IndexMeta::MajorOrders") int order);

  public native void set_dumper(@StdString BytePointer name, @ByRef(true) IndexParams params);
  public native void set_dumper(@StdString String name, @ByRef(true) IndexParams params);

  public native void set_measure(@StdString BytePointer name, @ByRef(true) IndexParams params);
  public native void set_measure(@StdString String name, @ByRef(true) IndexParams params);

  public native void set_builder(@StdString BytePointer name, @ByRef(true) IndexParams params);
  public native void set_builder(@StdString String name, @ByRef(true) IndexParams params);

  public native void set_converter(@StdString BytePointer name, @ByRef(true) IndexParams params);
  public native void set_converter(@StdString String name, @ByRef(true) IndexParams params);
  
  /**
   * mutable_meta returns a non-const pointer and meta returns a const reference; both wrap native
   * memory rather than copies.
   */
  public native IndexMeta mutable_meta();

  public native @Const @ByRef IndexMeta meta();

  public native @Const @ByRef IndexBuilder.Stats builder_stats();

  public native @Const @ByRef IndexConverter.Stats converter_stats();

  /**
   * holder shares ownership through a shared_ptr, path becomes a std::string, and the int result
   * is passed back as is.
   */
  public native int run(@SharedPtr IndexHolder holder, @StdString BytePointer path);
  public native int run(@SharedPtr IndexHolder holder, @StdString String path);
}
