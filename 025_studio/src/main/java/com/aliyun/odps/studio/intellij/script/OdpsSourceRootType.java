package com.aliyun.odps.studio.intellij.script;

/**
 * The folders of a MaxCompute module: scripts (Source) and build output (Target); a module keeps each
 * folder's path in the option named after it with the suffix "Path".
 */
public enum OdpsSourceRootType {
    /**
     * The names are part of the option names ("SourcePath", "TargetPath"), so renaming a constant
     * changes the option it reads.
     */
    Source, Target
}
