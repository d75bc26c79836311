/*
 * Holds an ADD, DROP or GET resource statement. Its parts are the resource type, path, project,
 * table, alias, comment and the -F flag, all set only in the constructor. toString picks which
 * fields to print from type.
 */
package com.aliyun.odps.compiler;

public class ResourceManagementStatement extends Statement {
	Type type;
	ResourceType resourceType;
	StringLiteral path;
	Identifier project;
	TablePartition table;
	Identifier alias;
	StringLiteral comment;
	boolean withF;

	public ResourceManagementStatement(ParseTreeInfo pt, Type type, ResourceType resourceType, StringLiteral path,
									   Identifier project, TablePartition table, Identifier alias,
									   StringLiteral comment, boolean withF) {
		super(pt);
		this.type =type;
		this.resourceType = resourceType;
		this.path = path;
		this.project = project;
		this.table = table;
		this.alias = alias;
		this.comment = comment;
		this.withF = withF;
	}

	public enum Type {
		ADD, DROP, GET
	}

	public enum ResourceType {
		JAR, PY, FILE, TABLE, VOLUMEFILE, VOLUMEARCHIVE, ARCHIVE
	}

	public ResourceType getResourceType() {
		return resourceType;
	}

	@Override
	<R, P> R accept(TreeVisitor<R, P> v, P p) {
		return v.visit(this, p);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(type.toString());
		// Each type reads different fields. DROP uses only alias, GET uses project, alias and
		// path, and ADD prints every non-null part. DROP and GET therefore need a non-null alias.
		switch (type) {
		case ADD:
			sb.append(" ").append(resourceType);
			if (table != null) sb.append(" ").append(table);
			if (path != null) sb.append(" ").append(path);
			if (alias != null) sb.append(" AS ").append(alias);
			if (comment != null) sb.append(" COMMENT ").append(comment);
			// For example, type ADD with resource type JAR, a path p and withF set prints ADD JAR
			// p -F;.
			if (withF) sb.append(" -F");
			break;
		case DROP:
			sb.append(" RESOURCE ").append(alias.name);
			break;
		case GET:
			sb.append(" RESOURCE ");
			if (project != null) sb.append(project).append(":");
			sb.append(alias.name).append(" ").append(path);
			break;
		}
		sb.append(";");
		return sb.toString();
	}
}
