/*
 * Wraps a native stats object whose shown state is an attribute map held as IndexParams. The map
 * is read through attributes and edited through mutable_attributes or through the key-based has,
 * erase and clear calls.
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
import org.bytedeco.javacpp.annotation.StdString;

@Namespace("aitheta2")
@Properties(inherit = proxima.class)
public class IndexStats extends Pointer {
    static { Loader.load(); }

  public IndexStats() { super((Pointer)null); allocate(); }
  private native void allocate();
  public IndexStats(Pointer p) { super(p); }
  public IndexStats(long size) { super((Pointer)null); allocateArray(size); }
  private native void allocateArray(long size);

  @Override public IndexStats position(long position) {
    return (IndexStats)super.position(position);
  }
  @Override public IndexStats getPointer(long i) {
    return new IndexStats(this).offsetAddress(i);
  }

  /**
   * Each String or BytePointer key becomes a std::string for the call, so both overloads reach the
   * same native member.
   */
  public native @Cast("bool") boolean has_attribute(@StdString BytePointer key);
  public native @Cast("bool") boolean has_attribute(@StdString String key);
  public native @Cast("bool") boolean erase_attribute(@StdString BytePointer key);
  public native @Cast("bool") boolean erase_attribute(@StdString String key);
  public native void clear_attributes();
  
  /**
   * attributes gives a const reference and mutable_attributes a pointer, both into this object, so
   * they stay valid only while it lives.
   */
  public native @Const @ByRef IndexParams attributes();

  public native IndexParams mutable_attributes();
}
