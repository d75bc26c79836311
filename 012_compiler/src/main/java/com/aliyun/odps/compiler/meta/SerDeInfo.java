package com.aliyun.odps.compiler.meta;

import java.util.List;
import java.util.Map;

/**
 * Serializer and deserializer settings of a storage descriptor; property keys come from
 * SerDeInfoConstants.
 */
public interface SerDeInfo extends SerDeInfoConstants {

  /**
   * Implementations that carry no name leave this default, which always throws.
   */
  default String getName() {
    throw new UnsupportedOperationException();
  }

  /**
   * Get serialization library class name.
   */
  String getSerializationLib();

  /**
   * Get serde parameters.
   */
  Map<String, String> getParameters();

  List<ResourceReference> getResources();

}
