/*
 * A resource reference built from a project and a name that also keeps the parse-tree info it was
 * created with, returned by pt().
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.meta.provider.ddl.DdlResourceReference;

public class ResourceReferenceFromStringLiteral extends DdlResourceReference {
	private final ParseTreeInfo pt;

	public ResourceReferenceFromStringLiteral(ParseTreeInfo pt, String project, String name) {
		super(project, name);
		this.pt = pt;
	}

	public ParseTreeInfo pt() {
		return pt;
	}
}
