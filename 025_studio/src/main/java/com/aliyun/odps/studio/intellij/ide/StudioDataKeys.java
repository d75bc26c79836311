/*
 * Declares typed keys that the plugin shares between components. The DataKey constants let actions
 * read a job-list table view, instance info, a project instance or an array of project instances
 * from the IDE data context. The plain Key constants attach a parse-tree node, a compiler or a
 * virtual file to user-data holders.
 */
package com.aliyun.odps.studio.intellij.ide;

import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;
import com.aliyun.odps.studio.intellij.job.ui.list.JobListTableView;
import com.aliyun.odps.studio.job.info.InstanceInfo;
import com.aliyun.odps.studio.job.info.ProjectInstance;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

import org.antlr.v4.runtime.ParserRuleContext;

public interface StudioDataKeys {
    // IDE
    DataKey<JobListTableView> JOB_LIST_TABLE_VIEW = DataKey.create("JobListTableView");
    DataKey<InstanceInfo> INSTANCE_INFO = DataKey.create("InstanceInfo");
    DataKey<ProjectInstance> PROJECT_INSTANCE = DataKey.create("ProjectInstance");
    /**
     * Holds an array rather than a single instance, so one provider can hand over several project
     * instances under one key.
     */
    DataKey<ProjectInstance[]> JOB_DIFF = DataKey.create("JobDiff");

    // Language
    Key<ParserRuleContext> ANTLR_PARSE_TREE_NODE = Key.create("parse.tree.node");
    Key<StudioOdpsCompiler> COMPILER = Key.create("compiler.reference");
    Key<VirtualFile> STUDIO_VIRTUAL_FILE = Key.create("odps.virtualFile");
}
