/*
 * Declares reads of service-wide settings, templates and property schema, and read and write of
 * the encoded private key.
 */
package com.aliyun.odps.sqltask.project;

public interface ServiceMetaManager {

  JobSettingMeta readJobSetting();

  ProjectMetaTemplate getProjectMetaTemplate();


  ProjectProperiesConfig readProjectPropertySchema();

  String getEncodedPrivateKey();

  void putEncodedPrivateKey(String key);

}
