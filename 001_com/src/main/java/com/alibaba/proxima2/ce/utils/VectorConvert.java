/*
 * Converts separator-delimited text vectors into byte buffers and renders such buffers back into
 * delimited text. convert and convertInt32 check the token count against the configured dimension,
 * then hand the tokens to a per-type packer. bufferToString dispatches on the same type codes to a
 * per-type reader, and binary bits are packed most-significant first on both sides.
 */
package com.alibaba.proxima2.ce.utils;

import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.ProximaCEException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class VectorConvert {

  /**
   * Platform byte order, used for multi-byte puts and the float and short views; single bytes and
   * byte arrays ignore it.
   */
  private final static ByteOrder ORDER = ByteOrder.nativeOrder();

  public static ByteBuffer convertInt32(int dimension, String vector, String vectorSeparator) throws ProximaCEException {
    // The configured dimension counts bits, 32 per int token: dimension 64 expects 2 tokens and
    // yields 8 bytes.
    dimension /= 32;
    // String.split treats the separator as a regular expression and drops trailing empty tokens.
    String[] vectors = vector.split(vectorSeparator);
    if (vectors.length != dimension) {
      throw new ProximaCEException(
          ErrorCode.PARAMETER_FORMAT_ERROR,
          String.format("数据向量维度[=%s]和config配置的向量维度[=%s]不一致,", vectors.length, dimension));
    }
    int capacity = vectors.length * 4;
    ByteBuffer bf = ByteBuffer.allocate(capacity).order(ORDER);
    for (String v : vectors) {
      // put(byte[]) ignores ORDER, so each int lands most-significant byte first, the layout
      // byte2Int32 reads back.
      bf.put(int2byte(Integer.parseInt(v)));
    }
    bf.rewind();
    return bf;
  }

  /**
   * Splits an int into four bytes, highest first: 258 gives 0,0,1,2.
   */
  private static byte[] int2byte(int i) {
    byte[] res = new byte[4];
    res[3] = (byte) i;
    res[2] = (byte)(i >>>   8);
    res[1] = (byte)(i >>>  16);
    res[0] = (byte)(i >>> 24);
    return res;
  }

  public static ByteBuffer convert(int dataType, int dimension, String vector, String vectorSeparator) throws ProximaCEException {
    String[] vectors = vector.split(vectorSeparator);
    if (vectors.length != dimension) {
      throw new ProximaCEException(
          ErrorCode.PARAMETER_FORMAT_ERROR,
          String.format("数据向量维度[=%s]和config配置的向量维度[=%s]不一致, vector[%s], sep[%s]", vectors.length, dimension, vector, vectorSeparator));
    }

    // Data types: 1 = binary, 4 = float, 6 = int8.
    switch (dataType) {
      case 4:
        return floatToByte(vectors);
      case 1:
        return binaryToByte(vectors);
      case 6:
        return int8ToByte(vectors);
      default:
        throw new ProximaCEException(
            ErrorCode.PARAMETER_FORMAT_ERROR,
            String.format("%s 数据类型不支持,目前支持 [binary,float,int8].", dataType));
    }
  }

  private static ByteBuffer int8ToByte(String[] vectors) {
    int capacity = vectors.length;
    ByteBuffer bf = ByteBuffer.allocate(capacity).order(ORDER);
    for (String v : vectors) {
      bf.put((byte) Integer.parseInt(v));
    }
    bf.rewind();
    return bf;
  }

  private static ByteBuffer floatToByte(String[] vectors) {
    int capacity = vectors.length * 4;
    ByteBuffer bf = ByteBuffer.allocate(capacity).order(ORDER);
    FloatBuffer fb = bf.asFloatBuffer();
    for (String v : vectors) {
      fb.put(Float.parseFloat(v));
    }
    // The float view writes through to bf without moving bf's position, so no rewind is needed.
    return bf;
  }

  public static ByteBuffer binaryToByte(String[] vectors) throws ProximaCEException {
    // The token count must be divisible by 32; with one-character tokens the joined string is then
    // a whole number of bytes.
    int capacity = vectors.length % 32;
    if (capacity > 0) {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
          "dataType为binary时, 向量维度dimension必须是32的倍数");
    }

    StringBuilder sbuf = new StringBuilder();

    for (int idx = 0; idx < vectors.length; idx++) {
      sbuf.append(vectors[idx]);
    }

    String binary = sbuf.toString();
    ByteBuffer bf = ByteBuffer.allocate(binary.length() / 8).order(ORDER);

    for (int i = 0; i < binary.length(); i += 8) {
      byte val = 0;

      for (int j = 0; j < 8; j++) {
        char ch = binary.charAt(i + j);
        if (ch == '1') {
          // Any character other than '1' counts as 0, and character j sets bit 7-j: tokens
          // 1,0,1,0,0,0,0,0 pack to 160, stored as byte -96.
          val = (byte) (val | (1 << (7 - j)));
        }
      }

      bf.put(val);
    }

    bf.rewind();
    return bf;
  }

  public static String bufferToString(ByteBuffer bb, int dataType, int dimension, char delim, boolean isBinaryAsInt32) {
    FloatBuffer fb;
    ShortBuffer sb;
    StringBuilder sbbb = new StringBuilder();
    // Data types: 1 = binary, 4 = float, 6 = int8, 7 = int16.
    switch (dataType) {
      case 4:
        fb = bb.asFloatBuffer();
        for (int j = 0; j < dimension - 1; j++) {
          sbbb.append(fb.get(j));
          sbbb.append(delim);
        }
        // Math.max keeps the last read at index 0, so dimension 0 still emits one value.
        sbbb.append(fb.get(Math.max(dimension - 1, 0)));
        return sbbb.toString();
      case 1:
        if(isBinaryAsInt32) {
          // array() reads from the backing array's start, not from the buffer position.
          return byte2Int32(bb.array(), delim, dimension);
        }
        return byte2binary(bb.array(), delim, dimension);
      case 6:
        // Reads 1 signed byte per element from the current position, matching the writer above.
        for (int j = 0; j < dimension - 1; j++) {
          sbbb.append(bb.get(bb.position() + j));
          sbbb.append(delim);
        }
        sbbb.append(bb.get(bb.position() + Math.max(dimension - 1, 0)));
        return sbbb.toString();
      case 7:
        sb = bb.asShortBuffer();
        for (int j = 0; j < dimension - 1; j++) {
          sbbb.append(sb.get(j));
          sbbb.append(delim);
        }
        sbbb.append(sb.get(Math.max(dimension - 1, 0)));
        return sbbb.toString();
      default:
        return "";
    }
  }

  public static String byte2binary(byte[] bytes, char delim, int dimension) {
    StringBuilder sb = new StringBuilder();

    int i;
    // Prints the bits of dimension/8 bytes, highest bit first. The last byte is handled after the
    // loop, so no delimiter trails it. Below dimension 16 only byte 0 is printed.
    for(i = 0; i < dimension / 8 - 1; ++i) {
      int j = 0;

      StringBuilder sb1;
      for(sb1 = new StringBuilder(); j < 7; ++j) {
        // Isolates bit 7-j and shifts it down to 0 or 1; a negative byte still yields 1 for bit 7.
        sb1.append((bytes[i] & 1 << 7 - j) >> 7 - j);
        sb1.append(delim);
      }

      sb1.append((bytes[i] & 1 << 7 - j) >> 7 - j);
      sb.append(sb1.toString());
      sb.append(delim);
    }

    int j = 0;

    StringBuilder sb1;
    for(sb1 = new StringBuilder(); j < 7; ++j) {
      sb1.append((bytes[i] & 1 << 7 - j) >> 7 - j);
      sb1.append(delim);
    }

    sb1.append((bytes[i] & 1 << 7 - j) >> 7 - j);
    sb.append(sb1.toString());
    return sb.toString();
  }

  public static String byte2Int32(byte[] bytes, char delim, int dimension) {
    if(dimension%8 != 0) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    int i = 0;
    // Counts in bytes: dimension 64 means 8 bytes, so the loop covers bytes 0-3 and the final
    // statement covers bytes 4-7.
    for (; i < dimension / 8 - 4; i+=4) {
      // Shifting left, then unsigned right, by 24 masks each byte to 0..255 before it is placed.
      // This rebuilds the int that int2byte wrote, so 0,0,1,2 gives 258.
      int res = (bytes[i]<<24)>>>24<<24 | (bytes[i + 1]<<24)>>>24<<16 | (bytes[i + 2]<<24)>>>24<<8 | (bytes[i + 3]<<24)>>>24;
      sb.append(res);
      sb.append(delim);
    }

    int res = (bytes[i]<<24)>>>24<<24 | (bytes[i + 1]<<24)>>>24<<16 | (bytes[i + 2]<<24)>>>24<<8 | (bytes[i + 3]<<24)>>>24;
    sb.append(res);
    return sb.toString();
  }

}
