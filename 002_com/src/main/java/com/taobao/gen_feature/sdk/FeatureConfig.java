/*
 * Abstract base for one feature config entry: fastjson maps the feature_name, feature_type and
 * type keys onto these fields, Lombok's @Data generates the accessors, and each subclass reports
 * whether it is a sequence.
 */
package com.taobao.gen_feature.sdk;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

@Data
public abstract class FeatureConfig {

  @JSONField(name = Constants.FEATURE_NAME)
  protected String featureName;
  @JSONField(name = Constants.FEATURE_TYPE)
  protected String featureType;
  @JSONField(name = Constants.TYPE)
  protected String type;

  /**
   * Checks the raw JSON for a sequence_name key, whereas FeatureGenerateConfig.parse chooses the
   * subclass by the type field instead.
   */
  public static boolean isSequenceFeature(JSONObject featureConfig) {
    return featureConfig.containsKey(FeatureConfig.Constants.SEQUENCE_NAME);
  }

  public abstract boolean isSequenceFeature();

  public static class Constants {

    public static final String FEATURE_NAME = "feature_name";
    public static final String FEATURE_TYPE = "feature_type";
    public static final String FEATURES = "features";
    public static final String TYPE = "type";
    public static final String SPARSE = "sparse";
    public static final String DENSE = "dense";
    public static final String SEQUENCE = "sequence";
    public static final String INPUTS = "inputs";
    public static final String SUB_FEATURE_CONFIGS = "sub_feature_configs";
    public static final String SEQUENCE_NAME = "sequence_name";
    public static final String SEQUENCE_COLUMN = "sequence_column";
    public static final String SEQUENCE_LENGTH = "sequence_length";
    public static final String SEQUENCE_DELIM = "sequence_delim";
    public static final String ATTRIBUTE_DELIM = "attribute_delim";
    public static final String SEQUENCE_TABLE = "sequence_table";
    public static final String SEQUENCE_PK = "sequence_pk";
  }
}
