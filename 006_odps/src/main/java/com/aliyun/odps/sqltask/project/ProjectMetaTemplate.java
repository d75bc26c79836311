package com.aliyun.odps.sqltask.project;

import java.util.HashMap;
import java.util.Map;

/**
 * Template of the meta a new project gets: default settings by catalog.
 */
public class ProjectMetaTemplate extends HashMap<String, Map<String, String>> {
}
