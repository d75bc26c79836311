package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerComponent;
import com.aliyun.odps.compiler.meta.Resource;

/**
 * ResourceTypeResolver provides APIs to resolve resource information.
 */
public interface ResourceTypeResolver extends CompilerComponent {
	/**
	 * Looks up a resource by project and name.
	 */
	Resource resolve(String project, String name);
}
