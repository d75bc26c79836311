/*
 * Holds a map from string keys to project names, created empty at construction.
 */
package com.aliyun.odps.studio.option;

import com.google.common.collect.Maps;

import java.util.HashMap;

public class SqlLanguageSettings {

    public HashMap<String, String> projectVfileToProjectMap;

    public SqlLanguageSettings() {
        projectVfileToProjectMap = Maps.newHashMap();
    }
}
