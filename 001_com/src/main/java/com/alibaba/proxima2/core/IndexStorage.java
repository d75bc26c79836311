/*
 * Declares JavaCPP bindings that expose a native storage class in the aitheta2 namespace and its
 * nested segment type to Java. Every method forwards to native code that is built and loaded
 * through the proxima preset. A storage handle returns Segment objects by name through get. Each
 * Segment reads, writes and resizes a byte range addressed by offset.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.annotation.ByPtrPtr;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;
import org.bytedeco.javacpp.annotation.StdString;

@Namespace(value = "aitheta2")
@Properties(inherit = proxima.class)
public class IndexStorage extends IndexModule {
  static {
    // Loader.load() runs when the class is initialised, so the native library is in place before
    // any native method can be called.
    Loader.load();
  }

  /** Pointer cast constructor. */
  public IndexStorage(Pointer p) {
    // Wraps an existing native address and creates no new native object.
    super(p);
  }

  public native int init(@Const @ByRef IndexParams params);

  public native int cleanup();

  public native int open(@StdString BytePointer path, @Cast(value = "bool") boolean create);

  public native int open(@StdString String path, @Cast(value = "bool") boolean create);

  public native int flush();

  /**
   * Binds to the native close method under another Java name, because Pointer already has a
   * close() of its own for releasing memory.
   */
  @Name(value = "close")
  public native int _close();

  public native int append(@StdString BytePointer data, @Cast(value = "size_t") long size);

  public native int append(@StdString String data, @Cast(value = "size_t") long size);

  public native void refresh(@Cast(value = "uint64_t") long checkPoint);

  @Cast(value = "uint64_t")
  public native long check_point();

  @SharedPtr
  public native Segment get(@StdString BytePointer name);

  @Cast(value = "bool")
  public native boolean has(@StdString BytePointer name);

  @Cast(value = "bool")
  public native boolean has(@StdString String name);

  @Cast(value = "uint32_t")
  public native int magic();

  public static class Segment extends Pointer {
    static {
      Loader.load();
    }

    /** Pointer cast constructor. */
    public Segment(Pointer p) {
      super(p);
    }

    @Cast(value = "size_t")
    public native long data_size();

    @Cast(value = "uint32_t")
    public native int data_crc();

    @Cast(value = "size_t")
    public native long padding_size();

    @Cast(value = "size_t")
    @Name(value = "capacity")
    public native long _capacity();

    @Cast(value = "size_t")
    public native long fetch(
        @Cast(value = "size_t") long offset, Pointer res_buf, @Cast(value = "size_t") long buf_len);

    @Cast(value = "size_t")
    public native long read(
        @Cast(value = "size_t") long offset,
        @Cast(value = "const void**") PointerPointer res_buf,
        @Cast(value = "size_t") long buf_len);

    @Cast(value = "size_t")
    public native long read(
        @Cast(value = "size_t") long offset,
        @Cast(value = "const void**") @ByPtrPtr Pointer res_buf,
        @Cast(value = "size_t") long buf_len);

    /**
     * in_buf is passed as a const pointer, so the native side only reads it.
     */
    @Cast(value = "size_t")
    public native long write(
        @Cast(value = "size_t") long offset,
        @Const Pointer in_buf,
        @Cast(value = "size_t") long buf_len);

    @Cast(value = "size_t")
    public native long resize(@Cast(value = "size_t") long capacity);

    public native void update_data_crc(@Cast(value = "uint32_t") int data_crc);

    /**
     * Returns a new Segment held by a native shared_ptr in place of Java's Object.clone.
     */
    @Override
    @SharedPtr
    public native Segment clone();
  }
}
