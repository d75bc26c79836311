/*
 * Typed keys. The DataKey entries carry the job list view, an ODPS project and an ODPS Instance
 * through action data contexts. The plain Key entries attach a parse tree node and a compiler
 * reference to user-data holders.
 */
package com.aliyun.odps.studio.intellij;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;
import com.aliyun.odps.studio.intellij.job.JobListTableView;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.util.Key;

import org.antlr.v4.runtime.ParserRuleContext;

public interface StudioDataKeys {
	DataKey<JobListTableView> JOB_LIST_TABLE_VIEW = DataKey.create("JobListTableView");
	/**
	 * The value type is the project class from project.odps, not the nested StudioOdpsProject in
	 * IntelliJOdpsProjects.
	 */
	DataKey<StudioOdpsProject> STUDIO_ODPS_PROJECT = DataKey.create("StudioOdpsProject");
	DataKey<Instance> ODPS_INSTANCE = DataKey.create("OdpsInstance");
	Key<ParserRuleContext> ANTLR_PARSE_TREE_NODE = Key.create("parse.tree.node");
	Key<StudioOdpsCompiler> COMPILER = Key.create("compiler.reference");
}
