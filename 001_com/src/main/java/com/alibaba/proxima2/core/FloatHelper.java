/*
 * Provides static native conversions between 32-bit floats and half-precision values. The
 * half-precision side is handled as raw uint16_t bit patterns, which Java carries in short. Each
 * conversion has a scalar form and bulk forms over JavaCPP pointers, NIO buffers and Java arrays,
 * and each of these also has a variant with an extra float scale argument. The constructors and
 * pointer overrides follow the usual JavaCPP pattern, but the conversions are static and need no
 * instance.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.ShortPointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;

@Namespace("ailego")
@Properties(inherit = proxima.class)
public class FloatHelper extends Pointer {
  static {
    Loader.load();
  }

  public FloatHelper() {
    super((Pointer) null);
    allocate();
  }

  public FloatHelper(long size) {
    super((Pointer) null);
    allocateArray(size);
  }

  public FloatHelper(Pointer p) {
    super(p);
  }

  private native void allocate();

  private native void allocateArray(long size);

  @Override
  public FloatHelper position(long position) {
    return (FloatHelper) super.position(position);
  }

  @Override
  public FloatHelper getPointer(long i) {
    return (FloatHelper) (new FloatHelper(this)).offsetAddress(i);
  }

  /**
   * The short is cast to uint16_t, so a Java short of -1 reaches the native code as the bit
   * pattern 65535.
   */
  public static native float ToFP32(@Cast("uint16_t") short fp16);

  /**
   * Reads size half-precision values from src and writes size floats to dst; both must hold at
   * least size elements.
   */
  public static native void ToFP32(
      @Cast("const uint16_t*") ShortPointer src, @Cast("size_t") long size, FloatPointer dst);

  public static native void ToFP32(
      @Cast("const uint16_t*") ShortBuffer src, @Cast("size_t") long size, FloatBuffer dst);

  /**
   * With Java arrays JavaCPP hands the native code the array contents, and the converted floats
   * end up in dst.
   */
  public static native void ToFP32(
      @Cast("const uint16_t*") short[] src, @Cast("size_t") long size, float[] dst);

  /**
   * Like the three-argument form, with an extra scale value that is passed to the native
   * conversion.
   */
  public static native void ToFP32(
      @Cast("const uint16_t*") ShortPointer src, @Cast("size_t") long size, float scale,
      FloatPointer dst);

  public static native void ToFP32(
      @Cast("const uint16_t*") ShortBuffer src, @Cast("size_t") long size, float scale,
      FloatBuffer dst);

  public static native void ToFP32(
      @Cast("const uint16_t*") short[] src, @Cast("size_t") long size, float scale, float[] dst);

  /**
   * The returned uint16_t comes back in a signed Java short, so patterns of 32768 and above read
   * as negative; mask with 0xFFFF to get the unsigned value.
   */
  public static native @Cast("uint16_t") short ToFP16(float fp32);

  /**
   * Converts size floats from src into size 16-bit patterns in dst, the reverse of the bulk ToFP32
   * forms.
   */
  public static native void ToFP16(
      @Const FloatPointer src, @Cast("size_t") long size, @Cast("uint16_t*") ShortPointer dst);

  public static native void ToFP16(
      @Const FloatBuffer src, @Cast("size_t") long size, @Cast("uint16_t*") ShortBuffer dst);

  public static native void ToFP16(
      @Const float[] src, @Cast("size_t") long size, @Cast("uint16_t*") short[] dst);

  /**
   * Scaled bulk form; src and dst must each cover size elements.
   */
  public static native void ToFP16(
      @Const FloatPointer src, @Cast("size_t") long size, float scale,
      @Cast("uint16_t*") ShortPointer dst);

  public static native void ToFP16(
      @Const FloatBuffer src, @Cast("size_t") long size, float scale,
      @Cast("uint16_t*") ShortBuffer dst);

  public static native void ToFP16(
      @Const float[] src, @Cast("size_t") long size, float scale, @Cast("uint16_t*") short[] dst);

  /**
   * Scalar conversion that also passes a scale value to the native side.
   */
  public static native float ToFP32(@Cast("uint16_t") short fp16, float scale);

  public static native @Cast("uint16_t") short ToFP16(float fp32, float scale);

}
