package com.aliyun.openservices.odps.internal;

import java.io.InputStream;

/**
 * Turns an object into a stream plus its length, ready to send as a request body.
 */
public interface ObjectMarshaller {

  /**
   * The length is carried alongside the stream so a sender can know the body size without reading
   * the stream.
   */
  public static class MarshalledResult {

    private InputStream input;
    private long        length;

    public MarshalledResult(InputStream input, long length) {
      this.input = input;
      this.length = length;
    }

    public InputStream getInput() {
      return input;
    }

    public long getLength() {
      return length;
    }
  }

  /**
   * 序列化一个XML对象.
   *
   * @param object 要序列的对象.
   * @return MarshalledResult
   */
  MarshalledResult marshallObject(Object object) throws Exception;

}
