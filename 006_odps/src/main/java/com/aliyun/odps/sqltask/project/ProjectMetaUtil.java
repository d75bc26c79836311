package com.aliyun.odps.sqltask.project;

import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.CellNotFoundException;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.logging.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a project's meta from the service meta (the OTS table behind MetaSystem): each project has
 * one row, whose cells hold JSON: BASIC_CELL (owner, creation time, clusters), EXTENDED_CELL (the
 * project's settings by catalog, e.g. SQL_SETTING, COMMON, SANDBOX_SETTING) and RELEASE_RANGE
 * (whether the project is external, and the properties enabled for it).
 */
public class ProjectMetaUtil {
  /**
   * Taken once, when the class loads, from the dependency factory set at that time.
   */
  static Logger logger = DependencyProvider.getDependencyFactory().getLogger();

  /**
   * With CATEGORY, these parts of the row key are the same for every project; only the project
   * name varies.
   */
  private static final String HASH_DESC = "project_list";
  private static final String CATEGORY = "project";

  /**
   * Locale.ROOT keeps the case mapping the same under any default locale, such as one with a
   * dotless i. A null passes through as null.
   */
  public static String ToLowerCaseString(String s) {
    return s == null ? null : s.toLowerCase(Locale.ROOT);
  }

  public static String toUpperCaseString(String s) {
    return s == null ? null : s.toUpperCase(Locale.ROOT);
  }

  /** The cell's JSON, or null when the cell is absent or empty; an absent project throws MetaNotFoundException. */
  private static String readCell(String project, String cell) {
    MetaUtil.PrimaryKey pk = MetaUtil.getPrimaryKey(HASH_DESC, MetaUtil.MetaType.PROJECT, CATEGORY, project);
    try {
      String json = MetaSystem.getInstance().readCell(pk, cell, "");
      // A blank cell counts as absent, so callers get default objects instead of parsing
      // whitespace as JSON.
      return json == null || json.trim().isEmpty() ? null : json;
    } catch (CellNotFoundException e) {
      logger.logWarning(e.getMessage());
      return null;
    }
  }

  public static ProjectBasicMeta getProjectBasicMeta(String project) {
    String json = readCell(project, "BASIC_CELL");
    ProjectBasicMeta meta = json == null ? new ProjectBasicMeta()
        : JsonHelper.create().fromJson(json, ProjectBasicMeta.class);
    // With no cell, or a cell without a name, the meta still carries the project name it was asked
    // for.
    if (meta.name == null) {
      meta.name = project;
    }
    return meta;
  }

  public static ProjectExtendedMeta getProjectExtendedMeta(String project) {
    String json = readCell(project, "EXTENDED_CELL");
    // An absent cell gives an empty meta, whose getSetting then gives empty maps.
    return json == null ? new ProjectExtendedMeta()
        : JsonHelper.create().fromJson(json, ProjectExtendedMeta.class);
  }

  public static ProjectReleaseRange getProjectReleaseRange(String project) {
    String json = readCell(project, "RELEASE_RANGE");
    return json == null ? new ProjectReleaseRange()
        : JsonHelper.create().fromJson(json, ProjectReleaseRange.class);
  }

  /** A copy of the project's settings of one catalog (e.g. SQL_SETTING), or null when it has none. */
  public static Map<String, String> getProjectProperty(String project, String catalog) {
    Map<String, String> settings = getProjectExtendedMeta(project).get(catalog);
    // The caller gets its own map and can change it without touching the parsed meta.
    return settings == null ? null : new HashMap<>(settings);
  }

  /** The project's ENCRYPTION_SETTING as JSON, or null when it has none. */
  public static String getProjectEncryptionSetting(String project) {
    Map<String, String> settings = getProjectExtendedMeta(project).get("ENCRYPTION_SETTING");
    // An empty catalog counts as none, just as a missing one does, so the result is never "{}".
    return settings == null || settings.isEmpty() ? null : JsonHelper.create().toJson(settings);
  }
}
