/*
 * Binds the native aitheta2::IndexCloset module, which stores data blocks under 64-bit keys. It is
 * configured with init, attached to storage with open, and fed with append, which reports the new
 * key through an output argument. fetch, update and erase then act on a key, and flush, dump and
 * close work on the whole store. Every operation returns an int status code except count.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import java.nio.LongBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.LongPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;
import org.bytedeco.javacpp.annotation.StdString;

@Namespace("aitheta2")
@Properties(inherit = proxima.class)
public class IndexCloset extends IndexModule {
  static {
    Loader.load();
  }

  public IndexCloset(Pointer p) {
    super(p);
  }

  public native int init(@ByRef @Const IndexParams index_params);

  public native int cleanup();

  public native int open(@SharedPtr IndexStorage storage);

  @Name("close")
  public native int _close();

  /**
   * check_point is cast to uint64_t before it is passed on.
   */
  public native int flush(@Cast("uint64_t") long check_point);

  /**
   * key is an output: the native call writes the new key into its first element.
   */
  public native int append(
      @Const Pointer data, @Cast("size_t") long size, @Cast("uint64_t*") LongPointer key);

  public native int append(
      @Const Pointer data, @Cast("size_t") long size, @Cast("uint64_t*") LongBuffer key);

  /**
   * With a long[] the key written by the native side appears in key[0] after the call.
   */
  public native int append(
      @Const Pointer data, @Cast("size_t") long size, @Cast("uint64_t*") long[] key);

  public native int erase(@Cast("uint64_t") long key);

  public native int fetch(
      @Cast("uint64_t") long key, @Cast({"char*", "std::string*"}) @StdString BytePointer value);

  /**
   * Replaces the data stored under key with size bytes from data.
   */
  public native int update(
      @Cast("uint64_t") long key, @Const Pointer data, @Cast("size_t") long size);

  /**
   * The uint64_t result is held in a signed Java long.
   */
  public native @Cast("uint64_t") long count();

  public native int dump(@SharedPtr IndexDumper dumper);

}
