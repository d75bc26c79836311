/*
 * Holds one shared MoveUpFromClause; since its clause fields are set through with-methods, each
 * use reconfigures this same object.
 */
package com.aliyun.odps.studio.intellij.compiler.contentassistant;

public class ContentAssistants {
	public static final MoveUpFromClause MOVE_UP_FROM_CLAUSE = new MoveUpFromClause();
}
