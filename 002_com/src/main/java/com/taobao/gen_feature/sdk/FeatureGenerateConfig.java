/*
 * Map from feature name to typed feature config, filled by parse from the dependency JSON that a
 * FeatureGenerator reports for a config file.
 */
package com.taobao.gen_feature.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.taobao.gen_feature.FeatureGenerator;

import java.util.HashMap;

public class FeatureGenerateConfig extends HashMap<String, FeatureConfig> {

  /**
   * A repeated feature name throws IllegalArgumentException instead of silently replacing the
   * earlier entry.
   */
  @Override
  public FeatureConfig put(String featureName, FeatureConfig featureConfig) {
    Preconditions.checkArgument(!containsKey(featureName), "Duplicated feature name: %s", featureName);
    return super.put(featureName, featureConfig);
  }

  /**
   * Each entry needs a type field, else NullPointerException; type "sequence" in any letter case
   * yields SequenceFeatureConfig, any other type GenericFeatureConfig, and the entry is
   * re-serialized so fastjson can bind it to that class.
   */
  public static FeatureGenerateConfig parse(String fgConfFilePath) {
    FeatureGenerator featureGenerator   = new FeatureGenerator(fgConfFilePath, null);
    FeatureGenerateConfig featureGenerateConfig = new FeatureGenerateConfig();
    JSONArray configs = JSONObject.parseArray(featureGenerator.getFeatureDependency());
    for (int ix = 0; ix < configs.size(); ix++) {
      JSONObject config = configs.getJSONObject(ix);
      String type = Preconditions.checkNotNull(config.getString(FeatureConfig.Constants.TYPE), "Type field not found: %s", config);
      FeatureConfig featureConfig;
      if (FeatureConfig.Constants.SEQUENCE.equalsIgnoreCase(type)) {
        featureConfig = JSON.parseObject(config.toJSONString(), SequenceFeatureConfig.class);
      } else {
        featureConfig = JSON.parseObject(config.toJSONString(), GenericFeatureConfig.class);
      }
      featureGenerateConfig.put(featureConfig.getFeatureName(), featureConfig);
    }

    return featureGenerateConfig;
  }
}
