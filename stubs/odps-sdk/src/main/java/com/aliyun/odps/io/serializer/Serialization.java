/*
 * Stand-in for the old MapReduce API's Serialization: serializers for map output classes that are
 * not Writables, named in the job setting odps.mapred.io.serializations.
 */
package com.aliyun.odps.io.serializer;

public interface Serialization<T> {

  boolean accept(Class<?> c);

  Serializer<T> getSerializer(Class<T> c);

  Deserializer<T> getDeserializer(Class<T> c);
}
