/*
 * Offers ODPS tables, user functions, resources and built-in functions to the IDE's go-to-symbol
 * chooser. getNames flattens each known entity into one string of type, endpoint, project and
 * entity name joined by "|". getItemsByName splits a chosen string back into a
 * StudioMetaNavigationItem, which shows a name, location and icon in the list and opens the
 * matching detail view when selected. That string is the only state passed between the two steps,
 * so the code that writes it and the code that parses it must agree on field order.
 */
package com.aliyun.odps.studio.intellij.compiler.contributor;

import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.intellij.compiler.documentation.BuiltinFunctionDocBuilder;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.aliyun.odps.studio.project.odps.StudioBuiltInFunction;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProjects;
import com.google.common.collect.Multimap;
import com.intellij.navigation.ChooseByNameContributor;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioSymbolContributor implements ChooseByNameContributor {

	public enum Type {
		Project,
		Table,
		UserFunction,
		BuiltInFunction,
		Resource
	}

	/**
	 * Joins the four symbol fields. StudioMetaNavigationItem splits on the regex "\\|", so a
	 * change here needs a matching change there.
	 */
	private static final String SEPARATOR = "|";

	@Override
	public String[] getNames(Project project, boolean includeNonProjectItems) {
		// Holds one entry per table, function name or resource across all projects, followed by
		// the built-in functions of the default project.
		List<String> symbols = new LinkedList<>();

		StudioOdpsProjects odpsProjects =
			StudioManager.getInstance().getStudioOdpsProjects();

		for (StudioOdpsProject odpsProject : odpsProjects.getProjects()) {
			generateProjectSymbols(symbols, odpsProject);
		}

		generateBuiltinFunctionSymbols(symbols);

		return symbols.toArray(new String[symbols.size()]);
	}

	@NotNull
	@Override
	public NavigationItem[] getItemsByName(String name, String pattern, Project project, boolean includeNonProjectItems) {
		List<NavigationItem> items = new ArrayList<>();

		// The name is one of the strings built by getNames, so one item is rebuilt from it; the
		// pattern is not used.
		items.add(new StudioMetaNavigationItem(project, name));

		return items.toArray(new NavigationItem[items.size()]);
	}

	private void generateProjectSymbols(List<String> symbols, StudioOdpsProject odpsProject) {
		String endpoint = odpsProject.getServiceProject().getEndpoint();
		String prjName = odpsProject.getName();

		for (String tableName : odpsProject.getTableNames()) {
			symbols.add(
				Type.Table
				+ SEPARATOR
				+ endpoint
				+ SEPARATOR
				+ prjName
				+ SEPARATOR
				+ tableName);
		}

		// Only the key set is walked, so a function with several signatures adds a single symbol.
		Multimap<String, FunctionSignature> map = odpsProject.getUdfFunctions();
		for (String funcName : map.keySet()) {
			symbols.add(
				Type.UserFunction
				+ SEPARATOR
				+ endpoint
				+ SEPARATOR
				+ prjName
				+ SEPARATOR
				+ funcName);
		}

		for (String resourceName : odpsProject.getResourceNames()) {
			symbols.add(
				Type.Resource
				+ SEPARATOR
				+ endpoint
				+ SEPARATOR
				+ prjName
				+ SEPARATOR
				+ resourceName);
		}
	}

	/**
	 * Built-ins come from the default project alone and carry a single space in the endpoint slot,
	 * giving "BuiltInFunction| |<project>|<name>". navigate ignores the endpoint for this type.
	 */
	private void generateBuiltinFunctionSymbols(List<String> symbols) {
		StudioOdpsProject odpsProject =
			StudioManager.getInstance().getStudioOdpsProjects().getDefaultOdpsProject();
		String prjName = odpsProject.getName();

		Multimap<String, FunctionSignature> map = odpsProject.getBuiltinFunctions();
		for (String funcName : map.keySet()) {
			symbols.add(
				Type.BuiltInFunction
				+ SEPARATOR
				+ " "
				+ SEPARATOR
				+ prjName
				+ SEPARATOR
				+ funcName);
		}
	}

	public class StudioMetaNavigationItem implements NavigationItem {

		private Project project;
		private Type type;
		private String endpoint;
		private String projectName;
		private String entityName;

		public StudioMetaNavigationItem(Project project, String symbol) {
			this.project = project;

			// Meaning is by position, as written by the generate methods: index 0 is the Type
			// constant name, 1 the endpoint, 2 the project and 3 the entity.
			String[] arr = symbol.split("\\|");

			this.type = Type.valueOf(arr[0]);
			this.endpoint = arr[1];
			this.projectName = arr[2];
			this.entityName = arr[3];
		}

		@Override
		public String getName() {
			return entityName;
		}

		@Nullable
		@Override
		public ItemPresentation getPresentation() {
			return new ItemPresentation() {
				@Override
				public String getPresentableText() {
					return getName();
				}

				@Override
				public String getLocationString() {
					// Built-in entries show the usage text from builtin.xml, which is null when
					// the function has no entry there; other entries show their project.
					if (type == Type.BuiltInFunction) {
						return BuiltinFunctionDocBuilder.getFunctionUsage(entityName);
					}

					return projectName;
				}

				@Override
				public Icon getIcon(boolean unused) {
					switch (type) {
						case Table:
							return Icons.TABLE;
						case UserFunction:
						case BuiltInFunction:
							return Icons.FUNCTION;
						case Resource:
							return Icons.RESOURCE;
						default:
							return null;
					}
				}
			};
		}

		@Override
		public void navigate(boolean requestFocus) {
			// Looked up by endpoint and project name; the BuiltInFunction branch does not use the
			// result.
			StudioOdpsProject odpsProject =
				StudioManager.getInstance().getStudioOdpsProjects().get(endpoint, projectName);

			switch (type) {
				case Table:
					ConfigUtil.getProjectExplorer(project).showTableDetail(odpsProject, projectName, entityName);
					break;
				case UserFunction:
					ConfigUtil.getProjectExplorer(project).showFunctionDetail(odpsProject, projectName, entityName);
					break;
				case BuiltInFunction:
					StudioUIManager.getInstance().getUI().showBuiltinFunction(
						new StudioBuiltInFunction(entityName, null, null));
					break;
				case Resource:
					ConfigUtil.getProjectExplorer(project).showResourceDetail(odpsProject, projectName, entityName);
					break;
			}
		}

		@Override
		public boolean canNavigate() {
			// Items open explorer or function views rather than a source file.
			return true;
		}

		@Override
		public boolean canNavigateToSource() {
			return false;
		}
	}
}
