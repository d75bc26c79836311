/*
 * Reads and writes service-wide configuration directly in the meta system. All of it lives in one
 * row keyed by system / CONFIG / CATEGORY / ENTITY, and each method uses its own column. The JSON
 * columns are parsed with JsonHelper into JobSettingMeta, ProjectMetaTemplate or
 * ProjectProperiesConfig; ServiceMetaManagerCacheImpl wraps these methods with caching.
 */
package com.aliyun.odps.sqltask.project;

import com.aliyun.odps.sqltask.CellNotFoundException;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.MetaNotFoundException;
import com.aliyun.odps.utils.StringUtils;

public class ServiceMetaManagerImpl implements ServiceMetaManager {

  public static final String ENTITY = "SERVICE_CONFIG";
  private static final String COLUMN_PRIV_KEY = "ENCODED_PRIVATE_KEY";
  private static final String CATEGORY = "OdpsServiceifb";
  private static final String DEFAULT_TRANSACTION_ID = "";

  /**
   * A missing row yields an empty JobSettingMeta. Only MetaNotFoundException is caught, so other
   * read errors propagate.
   */
  public JobSettingMeta readJobSetting() {
    MetaUtil.PrimaryKey metaIndex = MetaUtil.getPrimaryKey(
        "system", MetaUtil.MetaType.CONFIG, CATEGORY, ENTITY);
    String cell;
    try {
      MetaSystem metaSystem = MetaSystem.getInstance();
      cell = metaSystem.readCell(metaIndex, "JOB_SETTING", "");
    } catch (MetaNotFoundException e) {
      // Missing config falls back to an empty job setting.
      return new JobSettingMeta();
    }
    return JsonHelper.create().fromJson(cell, JobSettingMeta.class);
  }

  /**
   * A missing cell is logged as a warning and, like an empty cell, yields an empty template rather
   * than null.
   */
  public ProjectMetaTemplate getProjectMetaTemplate() {
    MetaUtil.PrimaryKey metaIndex = MetaUtil.getPrimaryKey(
        "system", MetaUtil.MetaType.CONFIG, CATEGORY, ENTITY);
    String result = null;
    try {
      MetaSystem metaSystem = MetaSystem.getInstance();
      result = metaSystem.readCell(metaIndex, "PROJECT_TMETA_TEMPLATE", "");
    } catch (CellNotFoundException e) {
      ProjectMetaUtil.logger.logWarning(e.getMessage());
    }
    if (result == null || result.length() == 0) {
      String msg = "GetProjectMetaTemplateJsonInOtsERROR : read a empty string from ots";
      ProjectMetaUtil.logger.logWarning(msg);
      return new ProjectMetaTemplate();
    }
    return JsonHelper.create().fromJson(result, ProjectMetaTemplate.class);
  }

  /**
   * Unlike the template read, a missing or empty cell returns null, and getPropertyNamesByCatalog
   * checks for that null.
   */
  public ProjectProperiesConfig readProjectPropertySchema() {
    MetaUtil.PrimaryKey metaIndex = MetaUtil.getPrimaryKey(
        "system", MetaUtil.MetaType.CONFIG, CATEGORY, ENTITY);
    String result = null;
    try {
      MetaSystem metaSystem = MetaSystem.getInstance();
      result = metaSystem.readCell(metaIndex, "PROPERTY_SETTING", "");
    } catch (CellNotFoundException e) {
      ProjectMetaUtil.logger.logWarning(e.getMessage());
    }
    if (result == null || result.length() == 0) {
      return null;
    }
    return JsonHelper.create().fromJson(result, ProjectProperiesConfig.class);
  }

  @Override
  public String getEncodedPrivateKey() {
    MetaUtil.PrimaryKey metaIndex = getPrimaryKey();
    MetaSystem metaSystem = MetaSystem.getInstance();
    String result = metaSystem.readCell(metaIndex, COLUMN_PRIV_KEY, DEFAULT_TRANSACTION_ID);
    // A null or empty cell is returned as "", so callers see a single value meaning no key is
    // stored.
    if (StringUtils.isNullOrEmpty(result)) {
      return "";
    }
    return result;
  }

  @Override
  public void putEncodedPrivateKey(String key) {
    MetaUtil.PrimaryKey metaIndex = getPrimaryKey();
    MetaSystem metaSystem = MetaSystem.getInstance();
    // Writes the given string as it is into the same column the getter reads, using the empty
    // transaction id.
    metaSystem.writeCell(metaIndex, COLUMN_PRIV_KEY, key, DEFAULT_TRANSACTION_ID);
  }

  private MetaUtil.PrimaryKey getPrimaryKey() {
    return MetaUtil.getPrimaryKey("system", MetaUtil.MetaType.CONFIG, CATEGORY, ENTITY);
  }
}
