/*
 * Sequence feature config: fastjson binds the sequence keys, attribute_delim and the sub-feature
 * configs into these fields, and isSequenceFeature always returns true.
 */
package com.taobao.gen_feature.sdk;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.util.List;

@Data
public class SequenceFeatureConfig extends FeatureConfig {

  @JSONField(name = Constants.SEQUENCE_NAME)
  private String sequenceName;
  @JSONField(name = Constants.SEQUENCE_COLUMN)
  private String sequenceColumn;
  /**
   * Stored as a String, so callers must parse it before using it as a length.
   */
  @JSONField(name = Constants.SEQUENCE_LENGTH)
  private String sequenceLength;
  @JSONField(name = Constants.SEQUENCE_DELIM)
  private String sequenceDelim;
  @JSONField(name = Constants.ATTRIBUTE_DELIM)
  private String attributeDelim;
  @JSONField(name = Constants.SEQUENCE_TABLE)
  private String sequenceTable;
  @JSONField(name = Constants.SEQUENCE_PK)
  private String sequencePk;
  @JSONField(name = Constants.SUB_FEATURE_CONFIGS)
  private List<GenericFeatureConfig> subFeatureConfigs;

  @Override
  public boolean isSequenceFeature() {
    return true;
  }
}
