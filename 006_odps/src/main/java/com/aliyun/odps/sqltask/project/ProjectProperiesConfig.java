package com.aliyun.odps.sqltask.project;

import java.util.HashMap;
import java.util.List;

/**
 * Schema of the project properties the service knows: the properties of each catalog.
 */
public class ProjectProperiesConfig extends HashMap<String, List<ProjectProperty>> {
}
