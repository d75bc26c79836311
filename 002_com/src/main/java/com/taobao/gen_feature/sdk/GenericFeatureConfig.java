/*
 * Non-sequence feature config that adds the input maps read from the "inputs" key;
 * isSequenceFeature always returns false.
 */
package com.taobao.gen_feature.sdk;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class GenericFeatureConfig extends FeatureConfig {

  @JSONField(name = Constants.INPUTS)
  private List<Map<String, String>> inputs;

  @Override
  public boolean isSequenceFeature() {
    return false;
  }
}
